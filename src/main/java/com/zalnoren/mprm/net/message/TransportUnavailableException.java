package com.zalnoren.mprm.net.message;

import java.io.IOException;

/** No transport serves the URL's scheme. */
public class TransportUnavailableException extends IOException {
  public TransportUnavailableException(String msg) {
    super(msg);
  }
}
