package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionManager;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventScheduler;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.http.HttpContainerParser;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.proxylet.http.HttpSession;

import java.util.ArrayList;

/**
 * The HTTP proxylet container: the contexts of the container descriptor, each with its criterion,
 * and the default context for the requests no other context takes.
 */
public class HttpProxyletContainer extends ProxyletContainer {

  /**
   * @param handler told of the sessions the contexts end (the HTTP client factory), may be null
   */
  public HttpProxyletContainer(HttpProxyletContainerHandler handler) {
    this.handler = handler;
    this.engine = new HttpProxyletEngine(this);
  }

  /**
   * Reads the named criteria (CriterionManager), then the container and contexts descriptors, the
   * XML texts of two properties.
   */
  public void load(Config config, String containerProperty, String contextsProperty) throws ConfigException {
    CriterionManager.init(config);
    try {
      new HttpContainerParser().parse(this, config.getString(containerProperty), config.getString(contextsProperty));
    } catch (XMLConfigException e) {
      StringBuffer msg = new StringBuffer("Problem while loading the XML deployment files");
      for (Throwable t = e; t != null; t = t.getCause())
        msg.append(": ").append(t.getMessage());
      throw new ConfigException(msg.toString(), e);
    }
  }

  public void setContexts(ArrayList contexts) {
    this.contexts = contexts;
  }

  public ArrayList getContexts() {
    return contexts;
  }

  /**
   * Starts the event threads, the engine and every context; the event threads stop again when one
   * of them fails, so that they do not keep the program alive.
   */
  public void init(Config config) throws ConfigException {
    AsynchronousEventScheduler.init(config);
    try {
      super.init(config);
      for (int i = 0; i < contexts.size(); i++)
        ((HttpProxyletContext) contexts.get(i)).init(config);
    } catch (ConfigException e) {
      AsynchronousEventScheduler.stop();
      throw e;
    }
  }

  public void destroy(Config config) {
    for (int i = 0; i < contexts.size(); i++)
      ((HttpProxyletContext) contexts.get(i)).destroy();
    if (defaultContext != null)
      defaultContext.destroy();
  }

  /**
   * Gives the session the default context; returns false when there is no context at all.
   * 
   * @param created true to tell the session listeners of the context that it starts
   */
  public boolean init(HttpSession session, boolean created) {
    HttpProxyletContext context = (HttpProxyletContext) ((defaultContext != null) ? defaultContext
        : (contexts.isEmpty() ? null : contexts.get(0)));
    if (context == null)
      return false;
    ((HttpSessionFacade) session).setProxyletContext(context);
    if (created)
      context.sessionCreated(session);
    return true;
  }

  /**
   * Prepares a new request: its context is chosen when it goes through the engine, once its URL
   * is set (see select).
   */
  public void init(HttpRequestFacade request) {
    request.setProxyletContext(null);
    request.initProxyletState();
  }

  /**
   * Makes the request go through the first context whose criterion it matches, else the default
   * context; returns that context, or null when the request goes through no proxylet.
   */
  HttpProxyletContext select(HttpRequestFacade request) {
    HttpProxyletContext chosen = (HttpProxyletContext) defaultContext;
    for (int i = 0; i < contexts.size(); i++) {
      HttpProxyletContext context = (HttpProxyletContext) contexts.get(i);
      if (context.getCriterion().match(request) == Criterion.MATCH_OK) {
        chosen = context;
        break;
      }
    }
    if (chosen != null)
      chosen.init(request);
    return chosen;
  }

  HttpProxyletContainerHandler getHandler() {
    return handler;
  }

  private final HttpProxyletContainerHandler handler;
  private ArrayList contexts = new ArrayList();
}
