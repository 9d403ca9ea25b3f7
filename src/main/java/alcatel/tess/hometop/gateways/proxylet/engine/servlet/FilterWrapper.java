/*
 * Lets the proxylet engine run a servlet Filter on requests and on whole responses. Both accept
 * methods take every message, and both do-methods call filter on the request facade. filter hands
 * the Filter an HttpRequestWrapper around the request, a null response and a FilterChain that only
 * records whether it was called. That record decides the return code: 10000 lets the next proxylet
 * run, and 10001 stops the chain.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.servlet;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.servlet.HttpRequestWrapper;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Runs a servlet Filter as a proxylet of either chain: the filter gets the request (as an
 * HttpServletRequest) and no response. When it does not pass the request on along its
 * FilterChain, no other proxylet runs on the message.
 */
public class FilterWrapper implements StreamedHttpRequestProxylet, BufferedHttpResponseProxylet {

  public FilterWrapper(Filter filter) {
    this.filter = filter;
  }

  public void init(final ProxyletConfig config) throws ProxyletException {
    try {
      // The filter name is its class name, and init parameters come from the proxylet
      // configuration (null when absent). No ServletContext is given.
      filter.init(new FilterConfig() {
        public String getFilterName() {
          return filter.getClass().getName();
        }

        public String getInitParameter(String name) {
          return config.getStringParameter(name, null);
        }

        public Enumeration getInitParameterNames() {
          return config.getParameterNames();
        }

        public ServletContext getServletContext() {
          return null;
        }
      });
    } catch (ServletException e) {
      throw new ProxyletException(e);
    }
  }

  public void destroy() {
    filter.destroy();
  }

  public String getProxyletInfo() {
    return "FilterWrapper(" + filter.getClass().getName() + ")";
  }

  /**
   * Returns 1 in the engine's bits: the proxylet takes the message, not its body, and needs no
   * thread that may block.
   */
  public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
    return 1;
  }

  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    return 1;
  }

  public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) throws ProxyletException {
    return filter((HttpRequestFacade) prolog.getRequest());
  }

  /**
   * accept never sets bit 2, so the engine does not register this proxylet for body parts.
   */
  public void doRequestBody(HttpBody body, boolean lastPart) {
  }

  /**
   * On the response side the filter sees only the request of the response, so its decision rests
   * on the request.
   */
  public int doResponse(HttpResponse response) throws ProxyletException {
    return filter((HttpRequestFacade) response.getRequest());
  }

  private int filter(HttpRequestFacade request) throws ProxyletException {
    // A one-element array, so the anonymous FilterChain can set a flag the method reads
    // afterwards.
    final boolean[] passed = new boolean[1];
    try {
      filter.doFilter(new HttpRequestWrapper(request), null, new FilterChain() {
        public void doFilter(ServletRequest req, ServletResponse rsp) {
          passed[0] = true;
        }
      });
    } catch (Exception e) {
      throw new ProxyletException(e);
    }
    // Returns 10000 when the filter called chain.doFilter, else 10001.
    return passed[0] ? 10000 : 10001;
  }

  private final Filter filter;
}
