/*
 * Proxylet that handles request headers in streaming mode and full responses in buffered mode. It
 * also listens to proxylet and session events, which it only logs. init stores the context that
 * every other method uses, so init must run first. accept on requests sets the clid header to a
 * value starting with 066, which is the prefix doRequestHeaders checks. A matching request gets an
 * extra clid header and an authorization marker in its session. Any other request is answered with
 * a 401 status. doResponse fires a proxylet event on the response and passes it on.
 */
package alcatel.tess.hometop.gateways.test;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpUtils;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;
import com.caltarex.proxylet.http.event.HttpSessionEvent;
import com.caltarex.proxylet.http.event.HttpSessionListener;

import java.util.Enumeration;

public class TestProxylet
  implements StreamedHttpRequestProxylet, BufferedHttpResponseProxylet,
  ProxyletEventListener, HttpSessionListener
{

  /**
   * One object serves as both the key and the value of the session attribute that marks an
   * authorized client.
   */
  private final static Integer AUTH_OK = new Integer(999);
  private final static String CLID = "clid";
  private final static String CLID_PARAM = "clid_param";
  private final static String START_066 = "066";

  public void init(ProxyletConfig config)
    throws ProxyletException
  {
    // Every other method dereferences ctx, so none may be called before this assignment.
    ctx = config.getProxyletContext();

    if (ctx.isLogEnabled())
      ctx.log("TestProxylet: Init code");

    Enumeration names = config.getParameterNames();
    while (names.hasMoreElements()) {
      String p = (String) names.nextElement();
      if (ctx.isDebugEnabled())
	ctx.debug("TestProxylet: param: " + 
		  p + " " + config.getStringParameter(p));
    }
  }

  public void destroy()
  {
    if (ctx.isDebugEnabled())
      ctx.debug("TestProxylet: destroyed");
  }

  public String getProxyletInfo()
  {
    return "TestProxylet by J.Doe/version1.1";
  }

  public int accept(HttpRequestProlog aProlog,
		    HttpHeaders someHeaders)
  {
    if (ctx.isDebugEnabled())
      ctx.debug("TestProxylet: accepting ...");
    // The value starts with START_066, so a request that keeps this header passes the
    // doRequestHeaders check.
    someHeaders.setHeader("clid", "066060");
    return 3;    
  }

  public int accept(HttpResponseProlog aProlog, 
		    HttpHeaders someHeaders)
  {    
    return 3;
  }

  public void configChanged(ProxyletConfigEvent pce) {}

  public int doRequestHeaders(HttpRequestProlog aProlog,
			      HttpHeaders headers)
    throws ProxyletException
  {
    if (ctx.isDebugEnabled())
      ctx.debug("do req headers");
    String clid = headers.getHeader(CLID);
    // A missing header goes to the 401 branch. For example, "066060" passes, while "077123" or no
    // header at all gets the 401.
    if (clid != null && clid.startsWith(START_066)) {
      try {
	// A failure while adding the second clid value is swallowed, and the session attribute is
	// still set.
	headers.addHeader(CLID, CLID_PARAM);
      } catch (Exception e) {
      }
      headers.getSession().setAttribute(AUTH_OK, AUTH_OK);
      return 10004;
    } else {
      // unauthorized client: answer directly with a 401
      HttpResponse ans = headers.getResponse();
      ans.getProlog().setStatus(401);
      ans.getProlog().setReason(HttpUtils.getHttpReason(401));
      return 10005;
    }
  }

  /**
   * Request body chunks pass through untouched.
   */
  public void doRequestBody(HttpBody body, boolean lastPart)
    throws ProxyletException
  {
  }

  public int doResponse(HttpResponse response)
    throws ProxyletException
  {
    // Fires an event with this proxylet as its source before the response is passed on.
    response.fireProxyletEvent(this, false);
    return 10001;
  }

  public void proxyletEvent(ProxyletEvent event)
  {
    if (ctx.isDebugEnabled())
      ctx.debug("TestProxylet: Just received an event");
  }

  public void clientDisconnected(ProxyletEvent event)
  {
    if (ctx.isDebugEnabled())
      ctx.debug("TestProxylet: Client disconnected");
  }

  public void serverDisconnected(ProxyletEvent event)
  {
  }

  public void serviceTimeout(ProxyletEvent event)
  {
  }

  public void sessionCreated(HttpSessionEvent event)
  {
    if (ctx.isDebugEnabled()) {
      ctx.debug("TestProxylet: new session created in Proxylet");
    }
  }

  public void sessionDestroyed(HttpSessionEvent event)
  {
    if (ctx.isDebugEnabled()) {
      ctx.debug("TestProxylet: new session destroyed in Proxylet");
    }
  }

  private ProxyletContext ctx;

}
