package com.caltarex.proxylet;

/**
 * A proxylet: a component the proxylet engine runs on the messages that its criterion matches.
 */
public interface Proxylet {

  public void init(ProxyletConfig config) throws ProxyletException;

  public void destroy();

  public String getProxyletInfo();
}
