package com.caltarex.proxylet.event;

import com.caltarex.proxylet.http.HttpMessage;

import java.util.EventObject;

/**
 * An event a proxylet fires on a message, for the listeners of that message.
 */
public class ProxyletEvent extends EventObject {

  public ProxyletEvent(Object source, HttpMessage message) {
    super(source);
    this.message = message;
  }

  public HttpMessage getMessage() {
    return message;
  }

  private final transient HttpMessage message;
}
