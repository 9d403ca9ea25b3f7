/*
 * Contract of a simple HTTP client: set headers, protocol and timeouts, send a GET, OPTIONS or
 * POST (each returning a status), then read the status, reason, headers and body of the response.
 */
package com.caltarex.proxylet.http;

import java.io.IOException;

/**
 * A simple HTTP client for the proxylets.
 */
public interface HttpClient {

  public HttpURL getURL();

  public void setHeader(String name, String value);

  public int doGET() throws IOException;

  public int doOPTIONS() throws IOException;

  public int doPOST(String contentType, byte[] body) throws IOException;

  public int getStatus();

  public String getReason();

  public java.util.Hashtable getHeaders();

  public byte[] getResponse();

  /**
   * @param protocol the HTTP version: 1 for 1.1, else 1.0
   */
  public void setProtocol(int protocol);

  public HttpRequest getHttpRequest();

  public HttpResponse getHttpResponse();

  public void setConnectTimeout(int delay);

  public void setReadTimeout(int delay);
}
