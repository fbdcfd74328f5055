package com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.ConnectionSetter;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.PrmURLConnection;
import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens mprm: URLs as downloads through the current management connection. URLHandlerWrapper
 * finds it in the system properties under "mprm.urlhandler" and calls openConnection by
 * reflection, so that method is public.
 */
public class PrmURLStreamHandler extends URLStreamHandler implements ConnectionSetter {

  private volatile Connection connection;
  private volatile mPRMDownloadAgent downloadAgent;

  public void connected(Connection connection) {
    this.connection = connection;
  }

  public void disconnect() {
    connection = null;
  }

  public void setDownloadAgent(mPRMDownloadAgent agent) {
    downloadAgent = agent;
  }

  public URLConnection openConnection(URL url) throws IOException {
    Connection connection = this.connection;
    if (connection == null) {
      throw new IOException("Connection to mPRM is not active.");
    }
    return new PrmURLConnection(url, downloadAgent, connection);
  }
}
