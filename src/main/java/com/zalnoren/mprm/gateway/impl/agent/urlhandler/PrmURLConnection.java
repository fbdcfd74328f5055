/*
 * Supplies URL content by asking the download agent to fetch a bundle over the given connection,
 * using the URL's external form as the reference. The stream is fetched lazily on first use and
 * then kept for later reads.
 */
package com.zalnoren.mprm.gateway.impl.agent.urlhandler;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class PrmURLConnection extends URLConnection {

  private final mPRMDownloadAgent agent;
  private final Connection connection;  
  private InputStream stream;

  public PrmURLConnection(URL url, mPRMDownloadAgent agent, Connection connection) {
    super(url);
    this.connection = connection;
    this.url = url;
    this.agent = agent;
    this.connected = false;
  }

  /**
   * Once a non-null stream is held, later calls return without downloading again; synchronization
   * keeps concurrent callers from starting two downloads.
   */
  public synchronized void connect() throws IOException {
    if (stream != null) {
      return;
    }
    
    stream = agent.downloadBundle(connection, url.toExternalForm());
  }

  /**
   * Calls connect when connected is false and returns whatever stream connect stored, so every
   * caller shares one stream.
   */
  public synchronized InputStream getInputStream() throws IOException {    
    if(!connected) {
      connect();
    }

    return stream;            
  }
  

}
