/*
 * Servlet filter that traces its own life cycle. On init it prints the name and value of every
 * init parameter. On each request it logs a line and passes the request and response along the
 * chain unchanged.
 */
package alcatel.tess.hometop.gateways.test;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A simple servlet filter to test Filter chains
 */
public class TestJSDKFilter implements Filter
{
  public TestJSDKFilter ()
  {
  }

  public void init (FilterConfig filterConfig)
          throws ServletException
  {
    System.out.println ("TestJSDKFilter.init");
    // Uses the raw Enumeration from the servlet API, so each name is cast to String.
    Enumeration names = filterConfig.getInitParameterNames ();
    while (names.hasMoreElements ()) {
      String name = (String)names.nextElement ();
      System.err.println ("Parameter : name:<" + name + "> - value:<" + filterConfig.getInitParameter (name) + '>');
    }
  }

  public void doFilter (ServletRequest request, ServletResponse response,
                        FilterChain chain)
          throws ServletException, IOException
  {
    System.err.println ("TestJSDKFilter.doFilter");
    // Without this call the request would stop at this filter and never reach the next filter or
    // the servlet.
    chain.doFilter (request, response);
  }

  public void destroy ()
  {
    System.out.println ("TestJSDKFilter.destroy ()");
  }
}
