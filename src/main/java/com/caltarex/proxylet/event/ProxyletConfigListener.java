package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletException;

/**
 * Notified when the parameters of a proxylet configuration change.
 */
public interface ProxyletConfigListener extends java.util.EventListener {

  public void configEvent(ProxyletConfigEvent event) throws ProxyletException;
}
