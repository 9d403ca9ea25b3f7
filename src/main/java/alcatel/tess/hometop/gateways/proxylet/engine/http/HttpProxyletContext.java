package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.proxylet.engine.Context;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An HTTP proxylet context: a request chain, a response chain, the listeners of its sessions and
 * messages, and the next hop of its requests.
 */
public class HttpProxyletContext extends Context {

  public HttpProxyletContext(HttpProxyletContainer container) {
    this.container = container;
    chains = new ProxyletChain[] { new HttpProxyletChain(this, HttpProxyletChain.REQUEST_CHAIN),
        new HttpProxyletChain(this, HttpProxyletChain.RESPONSE_CHAIN) };
  }

  /**
   * Starts the proxylets, each with the parameters the application gives them all: the keys
   * pxlet.0.NAME of its configuration, such as pxlet.0.application.name.
   */
  public void init(Config config) throws ConfigException {
    super.init(config);
    for (Enumeration keys = config.getKeys(); keys.hasMoreElements();) {
      String key = (String) keys.nextElement();
      if (key.startsWith("pxlet.0."))
        for (int i = 0; i < chains.length; i++)
          chains[i].addParameter(key.substring(8), config.getProperty(key));
    }
    try {
      log("Initializing the request proxylets");
      chains[0].init();
      log("Initializing the response proxylets");
      chains[1].init();
    } catch (ProxyletException e) {
      throw new ConfigException("ProxyletException while initializing context: " + getId() + " : " + e, e);
    }
  }

  public HttpProxyletChain getRequestChain() {
    return (HttpProxyletChain) chains[0];
  }

  public HttpProxyletChain getResponseChain() {
    return (HttpProxyletChain) chains[1];
  }

  public void addSessionListener(HttpSessionListener listener) {
    sessionListeners.add(listener);
  }

  public void addRequestListener(ProxyletEventListener listener) {
    requestListeners.add(listener);
  }

  public void addResponseListener(ProxyletEventListener listener) {
    responseListeners.add(listener);
  }

  /**
   * Sets where the requests go: host:port, or "next_hop_direct" for their own server.
   */
  public void setNextHop(String nextHop) {
    this.nextHop = nextHop;
  }

  public String getNextHop() {
    return nextHop;
  }

  /**
   * Makes the request go through this context: its listeners, its next hop, the start of its
   * chains.
   */
  public void init(HttpRequestFacade request) {
    request.setProxyletContext(this);
    for (int i = 0; i < requestListeners.size(); i++)
      request.registerProxyletEventListener((ProxyletEventListener) requestListeners.get(i));
    for (int i = 0; i < responseListeners.size(); i++)
      request.getResponse().registerProxyletEventListener((ProxyletEventListener) responseListeners.get(i));
    if (nextHop != null)
      request.setNextHop(nextHop);
    request.initProxyletState();
    ((HttpResponseFacade) request.getResponse()).initProxyletState();
  }

  public void sessionCreated(HttpSession session) {
    for (int i = 0; i < sessionListeners.size(); i++)
      ((HttpSessionListener) sessionListeners.get(i)).sessionCreated(new HttpSessionEvent(session));
  }

  public void sessionDestroyed(HttpSession session) {
    for (int i = 0; i < sessionListeners.size(); i++)
      ((HttpSessionListener) sessionListeners.get(i)).sessionDestroyed(new HttpSessionEvent(session));
  }

  /**
   * The session ends before its client leaves: the container's handler replaces it.
   */
  public void invalidateSession(HttpSession session) {
    if (container.getHandler() != null)
      container.getHandler().invalidateSession(session);
  }

  private final HttpProxyletContainer container;
  private String nextHop;
  private final Vector sessionListeners = new Vector();
  private final Vector requestListeners = new Vector();
  private final Vector responseListeners = new Vector();
}
