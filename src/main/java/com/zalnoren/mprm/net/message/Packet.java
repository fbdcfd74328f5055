package com.zalnoren.mprm.net.message;

import java.io.IOException;

/** Messages sent together; beginMessage appends a new one. */
public interface Packet {
  Message beginMessage(int code) throws IOException;

  boolean isEmpty();
}
