package com.zalnoren.mprm.net.message;

/** Messages sent together; beginMessage appends a new one. */
public interface Packet {
  Message beginMessage(int code);

  boolean isEmpty();
}
