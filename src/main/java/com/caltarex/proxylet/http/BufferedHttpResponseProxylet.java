package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletException;

/**
 * A response proxylet that sees the whole response at once.
 */
public interface BufferedHttpResponseProxylet extends HttpResponseProxylet {

  public int accept(HttpResponseProlog prolog, HttpHeaders headers);

  public int doResponse(HttpResponse response) throws ProxyletException;
}
