package com.zalnoren.mprm.net.message.socket;

import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.MessageHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** TCP transport. URL "scheme:host:port" or "scheme://host:port[?query]", any scheme. */
public class SocketCommunicationService implements CommunicationService {
  MessageHandler handler;
  private ServerSocket server;

  public void registerControlHandler(MessageHandler handler) {
    this.handler = handler;
  }

  public Connection openConnection(String url) throws IOException {
    int q = url.indexOf('?');
    String s = q < 0 ? url : url.substring(0, q);
    int c = s.indexOf(':'), p = s.lastIndexOf(':');
    if (c < 0 || p <= c) throw new IOException("Bad URL: " + url);
    String host = s.substring(c + 1, p);
    while (host.startsWith("/")) host = host.substring(1);
    return new SocketConnection(this, new Socket(host, Integer.parseInt(s.substring(p + 1))));
  }

  /** Listens on port (0 = ephemeral); returns the bound port. */
  public int listen(int port) throws IOException {
    server = new ServerSocket(port);
    return server.getLocalPort();
  }

  /** Blocks for the next peer; its messages go to the control handler. */
  public Connection accept() throws IOException {
    return new SocketConnection(this, server.accept());
  }

  public void stopListening() throws IOException {
    if (server != null) server.close();
  }
}
