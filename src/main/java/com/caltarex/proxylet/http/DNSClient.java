package com.caltarex.proxylet.http;

/**
 * Resolves host names for the HTTP proxylets.
 */
public interface DNSClient {

  public String[] getHostByName(String host);

  public String[] getHostByAddr(String addr);
}
