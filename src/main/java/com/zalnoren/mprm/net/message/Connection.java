package com.zalnoren.mprm.net.message;

import java.io.IOException;

public interface Connection {
  /** A single message; with expectReply its send() waits for and returns the reply. */
  Message createMessage(int code, boolean expectReply);

  Message createMessage(String type, boolean expectReply);

  Packet createPacket();

  /** Sends all messages of the packet in one frame. */
  void send(Packet packet) throws IOException;

  void close();

  boolean isClosed();

  String getId();
}
