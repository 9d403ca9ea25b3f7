package com.caltarex.proxylet;

/**
 * A message the proxylets handle, as criteria see it.
 */
public interface ProxyletData {

  public Object getAttribute(String name);
}
