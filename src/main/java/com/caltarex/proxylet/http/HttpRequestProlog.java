package com.caltarex.proxylet.http;

/**
 * The request line: method, URL and protocol.
 */
public interface HttpRequestProlog {

  public HttpRequest getRequest();

  public String getMethod();

  public void setMethod(String method);

  public HttpURL getURL();

  public void setURL(HttpURL url);

  public String getProtocol();

  public void setProtocol(String protocol);
}
