package com.caltarex.proxylet.http;

/**
 * The status line: protocol, status and reason.
 */
public interface HttpResponseProlog {

  public HttpResponse getResponse();

  /**
   * Returns the URL of the request.
   */
  public HttpURL getURL();

  public int getStatus();

  public void setStatus(int status);

  public String getReason();

  public void setReason(String reason);

  public String getProtocol();

  public void setProtocol(String protocol);
}
