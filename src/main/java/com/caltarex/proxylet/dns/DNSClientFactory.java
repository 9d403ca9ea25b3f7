/*
 * Hands out DNS clients, a new instance on each call.
 */
package com.caltarex.proxylet.dns;

/**
 * Makes the DNS clients.
 */
public class DNSClientFactory {

  public static DNSClient newDNSClient() {
    return new alcatel.tess.hometop.gateways.proxylet.service.dns.DNSClient();
  }
}
