package com.caltarex.proxylet.dns;

/**
 * Receives the result of an asynchronous DNS query.
 */
public interface DnsResponseHandler {

  public void handleDnsResponse(String host, String[] addresses, int status);
}
