package com.zalnoren.mprm.net.message;

/** Receives incoming messages; messages put into responsePacket are sent back afterwards. */
public interface MessageHandler {
  void processMessage(Connection connection, Message message, Packet responsePacket);

  void openChannel(Connection connection, Channel channel);
}
