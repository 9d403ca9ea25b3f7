/*
 * An event whose source is the changed proxylet configuration; it also carries the names of the
 * changed parameters.
 */
package com.caltarex.proxylet.event;

import com.caltarex.proxylet.ProxyletConfig;

/**
 * Tells that parameters of a proxylet configuration changed.
 */
public class ProxyletConfigEvent extends java.util.EventObject {

  public ProxyletConfigEvent(ProxyletConfig config, String[] changed) {
    super(config);
    this.changed = changed;
  }

  public ProxyletConfig getProxyletConfig() {
    // The cast holds because the constructor sets the source.
    return (ProxyletConfig) getSource();
  }

  public String[] getChangedParameters() {
    return changed;
  }

  private final String[] changed;
}
