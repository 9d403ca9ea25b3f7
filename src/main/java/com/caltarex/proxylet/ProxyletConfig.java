package com.caltarex.proxylet;

import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.util.Enumeration;

/**
 * The configuration of a proxylet: its context and its parameters.
 */
public interface ProxyletConfig {

  public ProxyletContext getProxyletContext();

  public Enumeration getParameterNames();

  /**
   * @throws ProxyletException if the parameter is not set
   */
  public String getStringParameter(String name) throws ProxyletException;

  public String getStringParameter(String name, String def);

  /**
   * @throws ProxyletException if the parameter is not set or not a number
   */
  public int getIntParameter(String name) throws ProxyletException;

  public int getIntParameter(String name, int def);

  public boolean getBooleanParameter(String name, boolean def);

  public void registerProxyletConfigListener(ProxyletConfigListener listener);
}
