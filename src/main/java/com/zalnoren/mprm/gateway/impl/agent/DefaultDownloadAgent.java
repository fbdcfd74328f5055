package com.zalnoren.mprm.gateway.impl.agent;

import com.zalnoren.mprm.gateway.download.mPRMDownloadAgent;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Used when no download agent service exists. An mprm: URL is requested from the backend with a
 * "mprm.message.download" message carrying the URL; the reply data is the content. Other URLs
 * are opened directly.
 */
public class DefaultDownloadAgent implements mPRMDownloadAgent
{
  public InputStream downloadBundle(Connection connection, String url) throws IOException
  {
    if (!url.startsWith("mprm:"))
    {
      return new URL(url).openStream();
    }
    if (connection == null || connection.isClosed())
    {
      throw new IOException("Not connected to backend, cannot download " + url);
    }
    Message request = connection.createMessage("mprm.message.download", true);
    request.setData(url);
    Message reply = request.send();
    if (reply == null)
    {
      throw new IOException("No reply downloading " + url);
    }
    return reply.getInput();
  }
}
