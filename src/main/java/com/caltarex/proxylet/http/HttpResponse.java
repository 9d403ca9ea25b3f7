package com.caltarex.proxylet.http;

/**
 * A response, with its request.
 */
public interface HttpResponse extends HttpMessage {

  public HttpResponseProlog getProlog();

  public HttpRequest getRequest();
}
