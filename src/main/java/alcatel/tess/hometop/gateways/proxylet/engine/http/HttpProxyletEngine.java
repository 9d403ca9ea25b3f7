package alcatel.tess.hometop.gateways.proxylet.engine.http;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.StreamedHttpResponseProxylet;

import java.util.ArrayList;

/**
 * Runs a whole request, or a whole response, through the chain of its context.
 * <p>
 * A proxylet's accept returns 0 to let the message pass it, else the bits 1 (it takes the message),
 * 2 (it takes the body too) and 4 (it may block: it must run on a thread that may wait). Its
 * doRequestHeaders, doResponseHeaders or doResponse then returns: 10000 the next proxylet runs;
 * 10001 no other proxylet runs; 10002 the chain starts again; 10003 the same proxylet runs again;
 * 10004 the next proxylet runs and this one takes no body; 10005 (request) the response it made
 * goes back to the client, the request is not sent; 10006 (response) the request, which it
 * changed, is sent again; 9998 the chain goes on where the proxylet put the message
 * (HttpProxyletChain.restoreProxyletStateNoDNS).
 * <p>
 * The engine returns: 103 the request is to be sent (from handleResponse: sent again), 104 the
 * response is to be sent to the client, 105 (request) or 106 (response) the chain must go on
 * with resume, on a thread that may block.
 */
public class HttpProxyletEngine extends ProxyletEngine {

  public static final int FORWARD = 103;
  public static final int RESPOND = 104;
  public static final int SUSPEND_REQUEST = 105;
  public static final int SUSPEND_RESPONSE = 106;

  public HttpProxyletEngine(HttpProxyletContainer container) {
    this.container = container;
  }

  public ProxyletContainer getProxyletContainer() {
    return container;
  }

  public void init(Config config) {
  }

  public void checkLicense() throws NoValidLicenseException {
    if (container.getDefaultContext() != null)
      checkLicenseForContext(container.getDefaultContext());
    for (int i = 0; i < container.getContexts().size(); i++)
      checkLicenseForContext((HttpProxyletContext) container.getContexts().get(i));
  }

  /**
   * Runs the request (headers and body) through the request chain of its context.
   * 
   * @param mayBlock false when the calling thread must not wait
   */
  public int handleRequest(HttpRequestFacade request, boolean mayBlock) throws ProxyletEngineException {
    HttpProxyletContext context = request.getProxyletContext();
    if (context == null)
      context = container.select(request);
    return (context == null) ? FORWARD : run(context.getRequestChain(), request, mayBlock);
  }

  /**
   * Runs the response through the response chain of the context of its request.
   */
  public int handleResponse(HttpResponseFacade response, boolean mayBlock) throws ProxyletEngineException {
    HttpProxyletContext context = ((HttpRequestFacade) response.getRequest()).getProxyletContext();
    return (context == null) ? RESPOND : run(context.getResponseChain(), response, mayBlock);
  }

  /**
   * Goes on with a message the engine suspended (105 or 106), on a thread that may block.
   */
  public int resume(HttpMessageFacade msg, int status) throws ProxyletEngineException {
    if (status == SUSPEND_REQUEST)
      return handleRequest((HttpRequestFacade) msg, true);
    return handleResponse((HttpResponseFacade) msg, true);
  }

  private int run(HttpProxyletChain chain, HttpMessageFacade msg, boolean mayBlock) throws ProxyletEngineException {
    boolean request = msg.isRequest();
    Proxylet proxylet = null;
    try {
      while ((proxylet = chain.nextProxylet(msg)) != null) {
        int accept = accept(proxylet, msg);
        if (accept == 0) {
          chain.shift(msg, 1);
          continue;
        }
        if ((accept & ~7) != 0 || (accept & 1) == 0)
          throw new ProxyletEngineException(chain, proxylet, "Invalid value returned from method accept: " + accept);
        if ((accept & 4) != 0 && !mayBlock)
          return request ? SUSPEND_REQUEST : SUSPEND_RESPONSE;
        int rc = process(proxylet, msg, (accept & 2) != 0);
        processedProxylet(proxylet);
        switch (rc) {
          case 10000:
          case 10004:
            chain.shift(msg, 1);
            break;
          case 10001:
            chain.pad(msg);
            break;
          case 10002:
            chain.reset(msg);
            break;
          case 10003:
            chain.shift(msg, 0);
            break;
          case 9998:
            break;
          case 10005:
            chain.pad(msg);
            if (request)
              return RESPOND;
            break;
          case 10006:
            chain.pad(msg);
            if (!request)
              return FORWARD;
            break;
          default:
            throw new ProxyletEngineException(chain, proxylet, "Invalid return code from message processing: " + rc);
        }
      }
    } catch (ProxyletEngineException e) {
      throw e;
    } catch (Throwable t) {
      throw new ProxyletEngineException(chain, proxylet, t);
    }
    return request ? FORWARD : RESPOND;
  }

  private static int accept(Proxylet proxylet, HttpMessageFacade msg) {
    if (msg.isRequest())
      return (proxylet instanceof StreamedHttpRequestProxylet)
          ? ((StreamedHttpRequestProxylet) proxylet).accept((HttpRequestFacade) msg, msg.getHeaders()) : 0;
    if (proxylet instanceof StreamedHttpResponseProxylet)
      return ((StreamedHttpResponseProxylet) proxylet).accept((HttpResponseFacade) msg, msg.getHeaders());
    if (proxylet instanceof BufferedHttpResponseProxylet)
      return ((BufferedHttpResponseProxylet) proxylet).accept((HttpResponseFacade) msg, msg.getHeaders());
    return 0;
  }

  /**
   * Gives the whole message to the proxylet: its headers, then its body if it takes it.
   */
  private static int process(Proxylet proxylet, HttpMessageFacade msg, boolean body) throws Exception {
    ArrayList bodyProxylets = msg.getProxylets();
    if (msg.isRequest()) {
      StreamedHttpRequestProxylet p = (StreamedHttpRequestProxylet) proxylet;
      int rc = p.doRequestHeaders((HttpRequestFacade) msg, msg.getHeaders());
      if (body && rc == 10000) {
        bodyProxylets.add(p);
        p.doRequestBody(msg, true);
      }
      return rc;
    }
    if (proxylet instanceof BufferedHttpResponseProxylet)
      return ((BufferedHttpResponseProxylet) proxylet).doResponse((HttpResponseFacade) msg);
    StreamedHttpResponseProxylet p = (StreamedHttpResponseProxylet) proxylet;
    int rc = p.doResponseHeaders((HttpResponseFacade) msg, msg.getHeaders());
    if (body && rc == 10000) {
      bodyProxylets.add(p);
      p.doResponseBody(msg, true);
    }
    return rc;
  }

  private final HttpProxyletContainer container;
}
