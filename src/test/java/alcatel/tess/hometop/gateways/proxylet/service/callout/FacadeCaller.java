package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServerParams;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade;
import alcatel.tess.hometop.gateways.utils.Config;

/**
 * Plays a proxylet of PxServer that uses the HTTP client of the proxylets: FacadeCaller CONFIG URL
 * runs PxServer's init on the configuration file, then prints what a GET and a POST to the URL
 * get, and what a client with a component id gets.
 */
public class FacadeCaller {

  public static void main(String[] args) throws Exception {
    MonitorableServerParams params = new MonitorableServerParams();
    params.setApplName("PxServer");
    params.setApplInstance("facade");
    params.setApplHost("localhost");
    try {
      call(params, args);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    System.exit(0);
  }

  private static void call(MonitorableServerParams params, String[] args) throws Exception {
    new PxServer(params).init(new Config(args[0]));
    HttpClientFacade client = new HttpClientFacade(args[1]);
    System.out.println("GET " + client.doGET() + " " + new String(client.getResponse()));
    client = new HttpClientFacade(args[1]);
    System.out.println("POST " + client.doPOST("text/plain", "posted".getBytes()) + " " + new String(client.getResponse()));
    try {
      new HttpClientFacade(args[1], "HTTPClient");
    } catch (Exception e) {
      System.out.println("licence: " + e.getMessage());
    }
  }
}
