package com.caltarex.proxylet.dns;

/**
 * Resolves host names, synchronously or not.
 */
public interface DNSClient {

  public String[] getHostByName(String host);

  public String[] getHostByAddr(String addr);

  /**
   * Starts resolving the host; the handler gets the result.
   * 
   * @return false if the query could not be sent
   */
  public boolean getHostByNameAsync(String host, DnsResponseHandler handler);
}
