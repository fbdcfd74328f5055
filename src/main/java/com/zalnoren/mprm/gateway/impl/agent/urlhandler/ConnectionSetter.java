package com.zalnoren.mprm.gateway.impl.agent.urlhandler;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;

/**
 * The agent's side of the mprm: URL handler: it hands over the connection that downloads go
 * through and the download agent that fetches them.
 */
public interface ConnectionSetter {

  void connected(Connection connection);

  void disconnect();

  void setDownloadAgent(mPRMDownloadAgent agent);
}
