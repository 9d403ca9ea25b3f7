package com.caltarex.proxylet.http.event;

import com.caltarex.proxylet.http.HttpSession;

/**
 * Tells that a session started or ended.
 */
public class HttpSessionEvent extends java.util.EventObject {

  public HttpSessionEvent(HttpSession session) {
    super(session);
  }

  public HttpSession getSession() {
    return (HttpSession) getSource();
  }
}
