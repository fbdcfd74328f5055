package com.zalnoren.mprm.gateway.download;

import com.zalnoren.mprm.net.message.Connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Service fetching bundle content for mprm: locations.
 */
public interface mPRMDownloadAgent
{
  /** Opens the content of url, using connection for mprm: URLs. The caller closes the stream. */
  public InputStream downloadBundle(Connection connection, String url) throws IOException;
}
