/*
 * Presents an HttpRequestFacade as a servlet HttpServletRequest so servlet-style code can read a
 * proxied request. Most methods delegate straight to the facade, its session or its URL.
 * Parameters are set up once in the constructor, merging the query with a posted form body, and
 * every later parameter call reads that one parser. Session and input stream results are new
 * wrappers on each call, and methods the facade cannot back throw a RuntimeException with an
 * "Unsupported method" message.
 */
package alcatel.tess.hometop.gateways.proxylet.http.servlet;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;

import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.URLParametersParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class wraps an Http Request into a Servlet Http Request
 */

public class HttpRequestWrapper implements HttpServletRequest {


    /**
     * The wrapped request; it is assigned only in the constructor and every delegating method
     * reads from it.
     */
    private HttpRequestFacade httpRequest;
    /**
     * Source for all parameter methods: either a parser over query plus body, or the URL's own
     * parser when nothing is posted.
     */
    private URLParametersParser paramParser;


    public HttpRequestWrapper(HttpRequestFacade refRequest) {
        this.httpRequest = refRequest;
        // When the request carries form parameters in its body, the query string and the body are
        // parsed together so one name can collect values from both.
        if (URLParametersParser.hasPostParameters(httpRequest)) {
            try {
                // For example query a=1 and body b=2 are joined into a=1&b=2 before parsing.
                String params = httpRequest.getURL().getQuery() + '&' + httpRequest.getContentAsString();
                paramParser = new URLParametersParser(params);
            } catch (UnsupportedEncodingException e) {
                // If the body cannot be decoded, only the URL's parameters are available and the
                // posted ones are dropped.
                paramParser = httpRequest.getURL();
            }
        } else
            paramParser = httpRequest.getURL();
    }

    /**
     * Gets the request object that is wrapped.
     *
     * @return The request object that is wrapped.
     */
    public HttpRequestFacade getRequest() {
        return httpRequest;
    }


    /**
     * @see javax.servlet.ServletRequest#getAttribute(String name)
     */
    public Object getAttribute(String arg0) {
        // Request attributes live on the facade, so values set here are seen by code that uses the
        // facade directly, and the reverse.
        return httpRequest.getAttribute(arg0);
    }

    /**
     * @see javax.servlet.ServletRequest#getAttributeNames()
     */
    public Enumeration getAttributeNames() {
        return httpRequest.getAttributeNames();
    }

    /**
     * @see javax.servlet.ServletRequest#getCharacterEncoding ()
     */
    public String getCharacterEncoding() {
        return httpRequest.getCharacterEncoding();
    }

    /**
     * @see javax.servlet.ServletRequest#getContentLength ()
     */
    public int getContentLength() {
        return httpRequest.getContentLength();
    }

    /**
     * @see javax.servlet.ServletRequest#getContentType ()
     */
    public String getContentType() {
        return httpRequest.getContentType();
    }

    /**
     * @see javax.servlet.ServletRequest#getInputStream ()
     */
    public ServletInputStream getInputStream() {
        // Each call builds a new ServletInputStream around whatever stream the facade returns;
        // reads go byte by byte through InputStreamWrapper.read.
        return new InputStreamWrapper(httpRequest.getInputStream());
    }

    /**
     * @see javax.servlet.ServletRequest#getLocale ()
     */
    public Locale getLocale() {
        // Locale is not derived from any request header here; the call always throws.
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getLocales ()
     */
    public Enumeration getLocales() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getParameter(String)
     */
    public String getParameter(String arg0) {
        // For a name sent more than once, element 0 of its value list is returned; otherwise the
        // parser's single-value lookup answers, and that lookup is what handles an absent name.
        if (paramParser.getParameterSize(arg0) > 1) {
            return (String) paramParser.getParameterValues(arg0).get(0);
        }
        return paramParser.getParameterValue(arg0, false);
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterMap()
     */
    public Map getParameterMap() {
        // Builds a new HashMap on every call, mapping each parameter name to a fresh String[] from
        // getParameterValues, so changes to the map do not reach the parser.
        Map params = new HashMap();
        Enumeration e = getParameterNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            params.put(key, getParameterValues(key));
        }
        return params;
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterNames()
     */
    public Enumeration getParameterNames() {
        // Names come from the same parser as the values, so for posted forms they include body and
        // query names together.
        return paramParser.getParameterNames();
    }

    /**
     * @see javax.servlet.ServletRequest#getParameterValues(String)
     */
    public String[] getParameterValues(String arg0) {
        // A null list from the parser is passed on as null; otherwise the ArrayList is copied into
        // a new array, casting each element to String.
        ArrayList values = paramParser.getParameterValues(arg0);
        if (values == null) {
            return null;
        }
        String[] result = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = (String) values.get(i);
        }
        return result;
    }

    /**
     * @see javax.servlet.ServletRequest#getProtocol()
     */
    public String getProtocol() {
        return httpRequest.getProtocol();
    }

    /**
     * @see javax.servlet.ServletRequest#getReader()
     */
    public BufferedReader getReader() throws IOException {
        // Without a declared character encoding the reader falls back to ISO-8859-1; an unknown
        // encoding name makes InputStreamReader throw UnsupportedEncodingException, which is an
        // IOException.
        String encoding = getCharacterEncoding();
        if (encoding == null) {
            encoding = "iso-8859-1";
        }
        // The reader wraps the facade's stream directly, not the InputStreamWrapper that
        // getInputStream returns.
        return new BufferedReader(new InputStreamReader(httpRequest.getInputStream(), encoding));
    }

    /**
     * @see javax.servlet.ServletRequest#getRealPath(String)
     */
    public String getRealPath(String arg0) {
        throw new RuntimeException("Unsupported method (deprecated)");
    }

    /**
     * @see javax.servlet.ServletRequest#getRemoteAddr()
     */
    public String getRemoteAddr() {
        // Client address and host are taken from the facade's session rather than from the request
        // itself.
        return httpRequest.getSession().getRemoteAddr();
    }

    /**
     * @see javax.servlet.ServletRequest#getRemoteHost()
     */
    public String getRemoteHost() {
        return httpRequest.getSession().getRemoteHost();
    }

    /**
     * @see javax.servlet.ServletRequest#getRemotePort()
     */
    public int getRemotePort() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getLocalName()
     */
    public String getLocalName() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getLocalAddr()
     */
    public String getLocalAddr() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getLocalPort()
     */
    public int getLocalPort() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getRequestDispatcher(String)
     */
    public RequestDispatcher getRequestDispatcher(String arg0) {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.ServletRequest#getScheme()
     */
    public String getScheme() {
        // Derived from isSecure: a secure request reports https, any other http.
        return (isSecure() ? "https" : "http");
    }

    /**
     * @see javax.servlet.ServletRequest#getServerName()
     */
    public String getServerName() {
        // Host and port are read from the request URL, not from the local socket.
        return httpRequest.getURL().getHost();
    }

    /**
     * @see javax.servlet.ServletRequest#getServerPort()
     */
    public int getServerPort() {
        return httpRequest.getURL().getPort();
    }

    /**
     * @see javax.servlet.ServletRequest#isSecure()
     */
    public boolean isSecure() {
        return httpRequest.isSecure();
    }

    /**
     * @see javax.servlet.ServletRequest#setAttribute(String name, Object o)
     */
    public void setAttribute(String arg0, Object arg1) {
        httpRequest.setAttribute(arg0, arg1);
    }

    /**
     * @see javax.servlet.ServletRequest#removeAttribute (String name)
     */
    public void removeAttribute(String arg0) {
        httpRequest.removeAttribute(arg0);
    }

    /**
     * @see javax.servlet.ServletRequest#setCharacterEncoding (String env )
     */
    public void setCharacterEncoding(String arg0) throws UnsupportedEncodingException {
        // getReader reads the encoding back through getCharacterEncoding, so whatever the facade
        // reports after this call is what the reader uses.
        httpRequest.setCharacterEncoding(arg0);
    }

    ////////////////////////////////////////////////////////////////
    // INNER CLASS ServletInputStream
    ////////////////////////////////////////////////////////////////

    private static class InputStreamWrapper extends ServletInputStream {

        /**
         * The facade's stream; every byte read goes through it unbuffered.
         */
        InputStream stream;

        InputStreamWrapper(InputStream in) {
            stream = in;
        }

        /**
         * Only the single-byte read is overridden, so inherited bulk reads and
         * ServletInputStream.readLine fall back to calling it once per byte.
         */
        public int read() throws IOException {
            return stream.read();
        }
    }

    /**
     * Always returns null.
     */
    public String getAuth() {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getContextPath ()
     */
    public String getContextPath() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getCookies ()
     */
    public Cookie[] getCookies() {
        // Each cookie name from the facade is looked up and wrapped with full set to false, so
        // only name and value are copied; domain, path and the other attributes are left out.
        ArrayList list = new ArrayList();
        Enumeration e = httpRequest.getCookies();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            HttpCookie httpCookie = httpRequest.getCookie(key);
            list.add(new HttpCookieWrapper(httpCookie, false));
        }
        // With no cookies this returns an empty array rather than null.
        Cookie result[] = new Cookie[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = (Cookie) list.get(i);
        }
        return (result);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getDateHeader(String name)
     */
    public long getDateHeader(String arg0) {
        return httpRequest.getDateHeader(arg0);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeader(String name)
     */
    public String getHeader(String arg0) {
        return httpRequest.getHeader(arg0);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeaderNames ()
     */
    public Enumeration getHeaderNames() {
        return httpRequest.getHeaderNames();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeaders(String name)
     */
    public Enumeration getHeaders(String arg0) {
        return httpRequest.getHeaders(arg0);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getIntHeader(String name)
     */
    public int getIntHeader(String arg0) {
        // Passes -1 as the facade's default, the value the servlet API expects for a missing
        // header.
        return httpRequest.getIntHeader(arg0, -1);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getMethod ()
     */
    public String getMethod() {
        return httpRequest.getMethod();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathInfo ()
     */
    public String getPathInfo() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathTranslated ()
     */
    public String getPathTranslated() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getQueryString ()
     */
    public String getQueryString() {
        // A non-empty query is returned without a leading '?', so "a=1" gives "a=1". An absent or
        // empty query gives null.
        String result = httpRequest.getURL().getQuery();

        if (result == null || "".equals(result)) {
            result = null;
        }
        return result;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser() {
        // No authenticated user or requested session id is tracked, so both of these return null.
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId ()
     */
    public String getRequestedSessionId() {
        return null;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestURI ()
     */
    public String getRequestURI() {
        // Only the path component of the URL is returned, without the query string.
        return httpRequest.getURL().getPath();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestURL ()
     */
    public StringBuffer getRequestURL() {
        // A new StringBuffer from the URL's string form on every call, so a caller may append to
        // it without affecting other callers.
        return new StringBuffer(httpRequest.getURL().toString());
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getServletPath ()
     */
    public String getServletPath() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getSession ()
     */
    public HttpSession getSession() {
        // A new HttpSessionWrapper is made per call; separate wrappers share state only through
        // the underlying facade session.
        return new HttpSessionWrapper(httpRequest.getSession());
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getSession(boolean create)
     */
    public HttpSession getSession(boolean arg0) {
        // The create flag is ignored: this gives the same result as getSession().
        return getSession();
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getUserPrincipal ()
     */
    public Principal getUserPrincipal() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie ()
     */
    public boolean isRequestedSessionIdFromCookie() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL ()
     */
    public boolean isRequestedSessionIdFromURL() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl ()
     */
    public boolean isRequestedSessionIdFromUrl() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid ()
     */
    public boolean isRequestedSessionIdValid() {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isUserInRole(String role)
     */
    public boolean isUserInRole(String arg0) {
        throw new RuntimeException("Unsupported method");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getAuthType ()
     */
    public String getAuthType() {
        throw new RuntimeException("Unsupported method");
    }
}
