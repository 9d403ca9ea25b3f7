package com.caltarex.proxylet.http;

import com.caltarex.proxylet.Proxylet;

/**
 * A proxylet of response chains.
 */
public interface HttpResponseProxylet extends Proxylet {
}
