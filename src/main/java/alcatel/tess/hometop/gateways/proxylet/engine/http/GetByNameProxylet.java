/*
 * Resolves the host of the message URL with a DNS client in both the request and the response
 * header phases. The resulting address array is stored as a request attribute named after the
 * host. Both phases then call HttpProxyletChain.restoreProxyletStateNoDNS and return 9998. Body
 * callbacks, init and destroy do nothing.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.DNSClient;
import com.caltarex.proxylet.http.DNSClientFactory;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

public class GetByNameProxylet implements StreamedHttpRequestProxylet, StreamedHttpResponseProxylet {

    private DNSClient dnsClient;

    public GetByNameProxylet() {
        // A single DNS client is created per proxylet instance and is shared by both phases.
        dnsClient = DNSClientFactory.newDNSClient();
    }

    @Override
    public void init(ProxyletConfig pc) {
    }

    @Override
    public void destroy() {
    }

    public String getProxyletInfo() {
        return "GetByNameProxylet/1.0";
    }

    @Override
    public int accept(HttpRequestProlog hrp, HttpHeaders hh) {
        return 5;
    }

    @Override
    public int accept(HttpResponseProlog hrp, HttpHeaders hh) {
        return 5;
    }

    @Override
    public int doRequestHeaders(HttpRequestProlog hrp, HttpHeaders hh) throws ProxyletException {
        String hostname = hrp.getURL().getHost();
        String[] ips = dnsClient.getHostByName(hostname);
        // The cast assumes the engine's own request facade; any other request type throws
        // ClassCastException.
        HttpRequestFacade hrf = (HttpRequestFacade) hrp.getRequest();
        // The key includes the hostname, so lookups for different hosts are kept under separate
        // attributes.
        hrf.setAttribute("dns.result." + hostname, ips);
        HttpProxyletChain.restoreProxyletStateNoDNS(hrf);
        return 9998;
    }

    @Override
    public void doRequestBody(HttpBody hb, boolean bln) {
    }

    @Override
    public int doResponseHeaders(HttpResponseProlog hrp, HttpHeaders hh) throws ProxyletException {
        String hostname = hrp.getURL().getHost();
        String[] ips = dnsClient.getHostByName(hostname);
        HttpResponseFacade hrf = (HttpResponseFacade) hrp.getResponse();
        // In the response phase the result is stored on the originating request, under the same
        // key the request phase uses.
        hrf.getRequest().setAttribute("dns.result." + hostname, ips);
        HttpProxyletChain.restoreProxyletStateNoDNS(hrf);
        return 9998;
    }

    @Override
    public void doResponseBody(HttpBody hb, boolean bln) {
    }
}
