package com.caltarex.proxylet.mgmt;

/**
 * A management command for a monitored component.
 */
public class CommandEvent extends java.util.EventObject {

  public CommandEvent(Object source) {
    super(source);
  }
}
