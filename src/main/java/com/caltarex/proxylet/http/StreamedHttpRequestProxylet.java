package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletException;

/**
 * A request proxylet that sees the headers, then the body as it comes.
 */
public interface StreamedHttpRequestProxylet extends HttpRequestProxylet {

  public int accept(HttpRequestProlog prolog, HttpHeaders headers);

  public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException;

  public void doRequestBody(HttpBody body, boolean lastPart) throws ProxyletException;
}
