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
 * response is to be sent to the client; for a message whose body is still coming (handleHeaders),
 * 100 the headers go on and the body follows through handleBody, 101 a proxylet takes the whole
 * message, so the body is gathered first, then given to handleBody; 105 (headers), 106 (whole
 * message) or 107 (after a gathered body) the chain must go on with resume, on a thread that may
 * block. A proxylet that fails raises an alarm, when the engine is an application's (the
 * parameters pxlet.0.application.name, .instance and .host name it).
 */
public class HttpProxyletEngine extends ProxyletEngine {

  public static final int STREAM = 100;
  public static final int BUFFER = 101;
  public static final int FORWARD = 103;
  public static final int RESPOND = 104;
  public static final int SUSPEND_HEADERS = 105;
  public static final int SUSPEND = 106;
  public static final int SUSPEND_BODY = 107;

  public HttpProxyletEngine(HttpProxyletContainer container) {
    this.container = container;
  }

  public ProxyletContainer getProxyletContainer() {
    return container;
  }

  public void init(Config config) {
    if (alarms == null && config.getProperty("pxlet.0.application.name") != null) {
      alarms = new AlarmConsumer("HttpProxyletEngine");
      alarms.init(config);
      Thread consumer = new Thread(alarms, "AlarmConsumer");
      consumer.setDaemon(true);
      consumer.start();
    }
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
    HttpProxyletChain chain = chain(request);
    return (chain == null) ? FORWARD : run(chain, request, mayBlock, false);
  }

  /**
   * Runs the response through the response chain of the context of its request.
   */
  public int handleResponse(HttpResponseFacade response, boolean mayBlock) throws ProxyletEngineException {
    HttpProxyletChain chain = chain(response);
    return (chain == null) ? RESPOND : run(chain, response, mayBlock, false);
  }

  /**
   * Runs the headers of a request whose body is still coming through the request chain.
   */
  public int handleHeaders(HttpRequestFacade request, boolean mayBlock) throws ProxyletEngineException {
    HttpProxyletChain chain = chain(request);
    return (chain == null) ? STREAM : run(chain, request, mayBlock, true);
  }

  public int handleHeaders(HttpResponseFacade response, boolean mayBlock) throws ProxyletEngineException {
    HttpProxyletChain chain = chain(response);
    return (chain == null) ? STREAM : run(chain, response, mayBlock, true);
  }

  /**
   * Gives the body read so far to the proxylets that take it; after a 101 of handleHeaders, the
   * whole body, and the chain goes on.
   */
  public int handleBody(HttpRequestFacade request, boolean last, boolean mayBlock) throws ProxyletEngineException {
    return body(chain(request), request, last, mayBlock);
  }

  public int handleBody(HttpResponseFacade response, boolean last, boolean mayBlock) throws ProxyletEngineException {
    return body(chain(response), response, last, mayBlock);
  }

  /**
   * Goes on with a message the engine suspended (105, 106 or 107), on a thread that may block.
   */
  public int resume(HttpMessageFacade msg, int status) throws ProxyletEngineException {
    return run(chain(msg), msg, true, status == SUSPEND_HEADERS);
  }

  /**
   * Returns the chain of the context of the message (the request's is chosen at its first run), or
   * null when no context takes it.
   */
  private HttpProxyletChain chain(HttpMessageFacade msg) {
    HttpRequestFacade request = (HttpRequestFacade) (msg.isRequest() ? msg : ((HttpResponseFacade) msg).getRequest());
    HttpProxyletContext context = request.getProxyletContext();
    if (context == null && msg.isRequest())
      context = container.select(request);
    if (context == null)
      return null;
    return msg.isRequest() ? context.getRequestChain() : context.getResponseChain();
  }

  private int body(HttpProxyletChain chain, HttpMessageFacade msg, boolean last, boolean mayBlock) throws ProxyletEngineException {
    ArrayList proxylets = msg.getProxylets();
    for (int i = 0; i < proxylets.size(); i++) {
      try {
        body((Proxylet) proxylets.get(i), msg, last);
      } catch (Throwable t) {
        throw failed(chain, (Proxylet) proxylets.get(i), t);
      }
    }
    if (chain == null || chain.nextProxylet(msg) == null)
      return STREAM;
    int rc = run(chain, msg, mayBlock, false);
    return (rc == SUSPEND) ? SUSPEND_BODY : rc;
  }

  /**
   * Runs the message through the chain from where it stands; with headersOnly, the body is to come.
   */
  private int run(HttpProxyletChain chain, HttpMessageFacade msg, boolean mayBlock, boolean headersOnly) throws ProxyletEngineException {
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
        if (headersOnly && !request && !(proxylet instanceof StreamedHttpResponseProxylet))
          return BUFFER;
        if ((accept & 4) != 0 && !mayBlock)
          return headersOnly ? SUSPEND_HEADERS : SUSPEND;
        int rc = process(proxylet, msg, (accept & 2) != 0, headersOnly);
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
    } catch (Throwable t) {
      throw failed(chain, proxylet, t);
    }
    return headersOnly ? STREAM : request ? FORWARD : RESPOND;
  }

  private ProxyletEngineException failed(HttpProxyletChain chain, Proxylet proxylet, Throwable t) {
    ProxyletEngineException e = (t instanceof ProxyletEngineException) ? (ProxyletEngineException) t
        : new ProxyletEngineException(chain, proxylet, t);
    if (alarms != null)
      alarms.put("Proxylet " + ((proxylet == null) ? null : proxylet.getProxyletInfo()) + " failed: " + e.getMessage());
    return e;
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
   * Gives the message to the proxylet: its headers, then its body if it takes it and the body is
   * there (else the body comes through handleBody).
   */
  private static int process(Proxylet proxylet, HttpMessageFacade msg, boolean body, boolean headersOnly) throws Exception {
    int rc;
    if (msg.isRequest())
      rc = ((StreamedHttpRequestProxylet) proxylet).doRequestHeaders((HttpRequestFacade) msg, msg.getHeaders());
    else if (!(proxylet instanceof StreamedHttpResponseProxylet))
      return ((BufferedHttpResponseProxylet) proxylet).doResponse((HttpResponseFacade) msg);
    else
      rc = ((StreamedHttpResponseProxylet) proxylet).doResponseHeaders((HttpResponseFacade) msg, msg.getHeaders());
    if (body && rc == 10000) {
      msg.getProxylets().add(proxylet);
      if (!headersOnly)
        body(proxylet, msg, true);
    }
    return rc;
  }

  private static void body(Proxylet proxylet, HttpMessageFacade msg, boolean last) throws Exception {
    if (msg.isRequest())
      ((StreamedHttpRequestProxylet) proxylet).doRequestBody(msg, last);
    else
      ((StreamedHttpResponseProxylet) proxylet).doResponseBody(msg, last);
  }

  private final HttpProxyletContainer container;
  private AlarmConsumer alarms;
}
