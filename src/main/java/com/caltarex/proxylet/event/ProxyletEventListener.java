package com.caltarex.proxylet.event;

/**
 * Receives the events fired on the messages it listens to.
 */
public interface ProxyletEventListener extends java.util.EventListener {

  public void proxyletEvent(ProxyletEvent event);
}
