package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletException;

/**
 * A response proxylet that sees the headers, then the body as it comes.
 */
public interface StreamedHttpResponseProxylet extends HttpResponseProxylet {

  public int accept(HttpResponseProlog prolog, HttpHeaders headers);

  public int doResponseHeaders(HttpResponseProlog prolog, HttpHeaders headers) throws ProxyletException;

  public void doResponseBody(HttpBody body, boolean lastPart) throws ProxyletException;
}
