package com.zalnoren.mprm.gateway.impl.agent.urlhandler.r3;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.gateway.impl.agent.urlhandler.ConnectionSetter;
import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * The mprm: URL handler registered as a URLStreamHandlerService on R3 and later frameworks; it
 * hands every call on to the legacy handler.
 */
public class PrmURLStreamHandler extends AbstractURLStreamHandlerService implements ConnectionSetter {

  private final com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.PrmURLStreamHandler handler =
      new com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy.PrmURLStreamHandler();

  public void connected(Connection connection) {
    handler.connected(connection);
  }

  public void disconnect() {
    handler.disconnect();
  }

  public void setDownloadAgent(mPRMDownloadAgent agent) {
    handler.setDownloadAgent(agent);
  }

  public URLConnection openConnection(URL url) throws IOException {
    return handler.openConnection(url);
  }
}
