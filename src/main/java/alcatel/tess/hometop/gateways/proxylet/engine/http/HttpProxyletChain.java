package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.proxylet.engine.Context;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletData;

/**
 * The request chain or the response chain of an HTTP context: a message goes to the proxylets
 * whose criterion it matches, in order.
 */
public class HttpProxyletChain extends ProxyletChain {

  public static final int REQUEST_CHAIN = 1;
  public static final int RESPONSE_CHAIN = 2;

  public HttpProxyletChain(Context context, int type) {
    super(context, type);
  }

  public Proxylet nextProxylet(ProxyletStateTracker tracker) {
    int state = tracker.getProxyletState();
    int position = state & ~RUNNING;
    if (state != position)
      return proxylets[position]; // the proxylet that runs goes on
    for (int i = position; i < proxylets.length; i++) {
      if (criteria[i].match((ProxyletData) tracker) != Criterion.MATCH_OK)
        continue;
      tracker.setProxyletState(RUNNING | i);
      return proxylets[i];
    }
    tracker.setProxyletState(proxylets.length);
    return null;
  }

  /**
   * Called by a proxylet that resolved the host of the message: the message goes on to the next
   * proxylet of the chain (the proxylet then returns 9998).
   */
  public static void restoreProxyletStateNoDNS(HttpRequestFacade request) {
    next(request);
  }

  public static void restoreProxyletStateNoDNS(HttpResponseFacade response) {
    next(response);
  }

  private static void next(HttpMessageFacade msg) {
    msg.setProxyletState((msg.getProxyletState() & ~RUNNING) + 1);
  }
}
