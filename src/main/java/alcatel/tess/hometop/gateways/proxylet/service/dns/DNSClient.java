/*
 * Adapts both proxylet DNS client interfaces to DNSManager, passing each blocking or asynchronous
 * lookup straight through to its static counterpart.
 */
package alcatel.tess.hometop.gateways.proxylet.service.dns;

import com.caltarex.proxylet.dns.DnsResponseHandler;

public class DNSClient
    implements com.caltarex.proxylet.dns.DNSClient,
               com.caltarex.proxylet.http.DNSClient {

  public String[] getHostByAddr(String name) {
    return DNSManager.getByAddr(name);
  }
  public String[] getHostByName(String addr) {
    return DNSManager.getByName(addr);
  }
  
  @Override
  public boolean getHostByNameAsync(String name, DnsResponseHandler rsphandler) {
    return DNSManager.getByNameAsync(name, rsphandler);
  }
}
