/*
 * The headers of one request or response, read and changed by name. It has shortcuts for the
 * content type and cookies, and links back to the session, request and response.
 */
package com.caltarex.proxylet.http;

import java.util.Enumeration;

/**
 * The headers of a message.
 */
public interface HttpHeaders {

  public String getHeader(String name);

  public Enumeration getHeaderNames();

  public void setHeader(String name, String value);

  public void addHeader(String name, String value);

  public String removeHeader(String name);

  public void removeHeaders();

  public String getContentType();

  public void setContentType(String type);

  /**
   * Returns the cookies of the message (HttpCookie).
   */
  public Enumeration getCookies();

  public HttpSession getSession();

  public HttpRequest getRequest();

  public HttpResponse getResponse();
}
