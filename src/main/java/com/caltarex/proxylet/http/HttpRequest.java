package com.caltarex.proxylet.http;

/**
 * A request, with its response.
 */
public interface HttpRequest extends HttpMessage {

  public HttpRequestProlog getProlog();

  public HttpResponse getResponse();

  public String getRemoteAddr();
}
