/*
 * Forwards each openConnection call to a handler object stored in the system properties under
 * "mprm.urlhandler", reaching it by reflection rather than by direct call. If no handler is
 * present, it fails at once with an IOException. Every failure during the call reaches the caller
 * as an IOException.
 */
package com.zalnoren.mprm.gateway.impl.agent.urlhandler.mbslegacy;

import com.zalnoren.mprm.debug.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Delegates connection opening to the URL stream handler registered in the
 * system properties under "mprm.urlhandler".
 */
public class URLHandlerWrapper extends URLStreamHandler {

  public static final String URL_HANDLER_CATEGORY = "gm.urlhandler";

  /**
   * {@inheritDoc}
   */
  public URLConnection openConnection(URL url) throws IOException {

    URLStreamHandler theHandler = (URLStreamHandler) System.getProperties().get("mprm.urlhandler");
    if (theHandler == null) {
      throw new IOException("Connection to mPRM is not active.");
    }

    try {
      Class handlerClass = theHandler.getClass();
      Class[] paramTypes = new Class[1];
      paramTypes[0] = URL.class;
      // openConnection is protected in URLStreamHandler, and getMethod finds only public methods,
      // so the handler's class must expose it publicly.
      return (URLConnection) handlerClass.getMethod("openConnection", paramTypes).invoke(theHandler, url);
    } catch (InvocationTargetException t) {
      // An IOException thrown by the handler is rethrown unchanged; other causes keep only their
      // message.
      if (t.getTargetException() instanceof IOException) {
        throw (IOException) t.getTargetException();
      }
      throw new IOException(t.getTargetException().getMessage());
    } catch (Exception e) {
      Log.error(URL_HANDLER_CATEGORY, e);
      throw new IOException(e.getMessage());
    }

  }

}
