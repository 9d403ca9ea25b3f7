package com.caltarex.proxylet.http.event;

/**
 * Notified when sessions start and end.
 */
public interface HttpSessionListener extends java.util.EventListener {

  public void sessionCreated(HttpSessionEvent event);

  public void sessionDestroyed(HttpSessionEvent event);
}
