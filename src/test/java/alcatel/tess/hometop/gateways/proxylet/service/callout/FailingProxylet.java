/*
 * Accepts every request by returning 1 from accept and then throws ProxyletException from
 * doRequestHeaders, so the flow of any request routed to it ends in an error. init, destroy and
 * doRequestBody do nothing. PxServerTest deploys it in a context matched on /fail paths.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

/**
 * A proxylet of a deployer that fails on every request it takes.
 */
public class FailingProxylet implements StreamedHttpRequestProxylet {

  public void init(ProxyletConfig config) {
  }

  public void destroy() {
  }

  public String getProxyletInfo() {
    return "FailingProxylet";
  }

  public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
    return 1;
  }

  public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException {
    throw new ProxyletException("failed on purpose");
  }

  public void doRequestBody(HttpBody body, boolean lastPart) {
  }
}
