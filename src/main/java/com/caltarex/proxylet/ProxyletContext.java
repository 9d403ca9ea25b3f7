package com.caltarex.proxylet;

/**
 * The context the proxylets of a chain share: its parameters and its log.
 */
public interface ProxyletContext {

  public boolean isLogEnabled();

  public boolean isDebugEnabled();

  public void log(String msg);

  public void warn(String msg);

  public void debug(String msg);
}
