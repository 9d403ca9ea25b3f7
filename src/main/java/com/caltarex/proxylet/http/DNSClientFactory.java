package com.caltarex.proxylet.http;

/**
 * Makes the DNS clients of the HTTP proxylets.
 */
public class DNSClientFactory {

  public static DNSClient newDNSClient() {
    return new alcatel.tess.hometop.gateways.proxylet.service.dns.DNSClient();
  }
}
