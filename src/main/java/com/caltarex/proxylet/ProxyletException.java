package com.caltarex.proxylet;

/**
 * A failure of a proxylet.
 */
public class ProxyletException extends Exception {

  public ProxyletException(String msg) {
    super(msg);
  }

  public ProxyletException(Throwable cause) {
    super(cause);
  }
}
