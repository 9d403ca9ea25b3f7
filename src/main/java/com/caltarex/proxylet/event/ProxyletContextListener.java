package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletContext;

/**
 * Notified when a proxylet context starts and ends.
 */
public interface ProxyletContextListener extends java.util.EventListener {

  public void contextInitialized(ProxyletContext context);

  public void contextDestroyed(ProxyletContext context);
}
