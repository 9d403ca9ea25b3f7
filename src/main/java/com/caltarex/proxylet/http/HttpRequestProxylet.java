package com.caltarex.proxylet.http;

import com.caltarex.proxylet.Proxylet;

/**
 * A proxylet of request chains.
 */
public interface HttpRequestProxylet extends Proxylet {
}
