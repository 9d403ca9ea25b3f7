package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContext;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A request, pooled by HttpMessageManager: it is its own prolog, and knows its response. Its
 * method is GET until it is set.
 */
public class HttpRequestFacade extends HttpMessageFacade implements HttpRequest, HttpRequestProlog {

  public boolean isRequest() {
    return true;
  }

  public HttpRequestProlog getProlog() {
    return this;
  }

  public HttpRequest getRequest() {
    return this;
  }

  public HttpResponse getResponse() {
    return response;
  }

  public void setResponse(HttpResponseFacade response) {
    this.response = response;
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public HttpURL getURL() {
    return url;
  }

  public void setURL(HttpURL url) {
    this.url = url;
  }

  /**
   * Returns the context whose chains the request goes through (set by the container), or null.
   */
  public HttpProxyletContext getProxyletContext() {
    return context;
  }

  public void setProxyletContext(HttpProxyletContext context) {
    this.context = context;
  }

  public String getRemoteAddr() {
    return (session == null) ? null : session.getRemoteAddr();
  }

  // ---------- pooling: a request is released when its last user releases it

  public int getRefCount() {
    return refCount;
  }

  public void setRefCount(int refCount) {
    this.refCount = refCount;
  }

  public synchronized int decrementRefCount() {
    return --refCount;
  }

  // ---------- where it goes

  /**
   * Tells if the request is sent to a proxy (it then carries its absolute URL).
   */
  public boolean isUsingProxy() {
    return usingProxy;
  }

  public void usingProxy(boolean usingProxy) {
    this.usingProxy = usingProxy;
  }

  /**
   * Tells if the request came with an absolute URL (it was sent to a proxy).
   */
  public boolean getProxyMode() {
    return proxyMode;
  }

  public void setProxyMode(boolean proxyMode) {
    this.proxyMode = proxyMode;
  }

  public String getNextHop() {
    return nextHop;
  }

  /**
   * Sets the host:port the request goes to ("next_hop_direct": its own server).
   */
  public void setNextHop(String nextHop) {
    nextHopModified = nextHopModified || this.nextHop != null;
    this.nextHop = nextHop;
  }

  /**
   * Tells if the next hop changed after it was first set.
   */
  public boolean nextHopModified() {
    return nextHopModified;
  }

  /**
   * Returns the time-out of the request in seconds: 0, none of its own.
   */
  public int getTimeout() {
    return 0;
  }

  public boolean isSecure() {
    return "https".equalsIgnoreCase(url.getProtocol());
  }

  /**
   * The client left before the request was done.
   */
  public void aborted() {
    TracerManager.getTracer().logInfo("request " + id + " aborted: " + url);
  }

  /**
   * The server did not answer in time.
   */
  public void serviceTimeout() {
    TracerManager.getTracer().logInfo("request " + id + " timed out: " + url);
  }

  /**
   * Names the request in the messages the thread logs from now.
   */
  public void setTraceContext() {
    TracerManager.setContext("request " + id + " " + method + " " + url);
  }

  // ---------- servlet-like access

  public String getCharacterEncoding() {
    if (characterEncoding != null)
      return characterEncoding;
    String type = getContentType();
    int i = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
    String cs = (i == -1) ? null : type.substring(i + 8) + ";";
    return (cs == null) ? null : cs.substring(0, cs.indexOf(';')).replace('"', ' ').trim();
  }

  public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
    "".getBytes(encoding);
    characterEncoding = encoding;
  }

  public int getContentLength() {
    return getIntHeader("Content-Length", -1);
  }

  public String getContentAsString() throws UnsupportedEncodingException {
    String encoding = getCharacterEncoding();
    return new String(getContent(), (encoding == null) ? "ISO-8859-1" : encoding);
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(getContent());
  }

  /**
   * Returns the names of the cookies of the request.
   */
  public Enumeration getCookies() {
    Vector names = new Vector();
    for (int i = 0; i < cookies.size(); i++)
      names.add(((HttpCookie) cookies.get(i)).getName());
    return names.elements();
  }

  public HttpCookie getCookie(String name) {
    for (int i = 0; i < cookies.size(); i++)
      if (((HttpCookie) cookies.get(i)).getName().equals(name))
        return (HttpCookie) cookies.get(i);
    return null;
  }

  /**
   * Returns the date of the header in milliseconds, or -1.
   */
  public long getDateHeader(String name) {
    String value = getHeader(name);
    java.util.Date d = (value == null) ? null : RfcDateParser.parse(value);
    return (d == null) ? -1 : d.getTime();
  }

  /**
   * Writes the first line and the headers, with the Host header that HTTP/1.1 asks for.
   */
  public void writeHeadersTo(java.io.OutputStream out, boolean proxyMode) throws java.io.IOException {
    if (getHeader("Host") == null && url != null)
      setHeader("Host", url.getHost() + ((url.getPort() == ("https".equalsIgnoreCase(url.getProtocol()) ? 443 : 80)) ? "" : ":" + url.getPort()));
    super.writeHeadersTo(out, proxyMode);
  }

  protected void writeFirstLine(StringBuffer sb, boolean proxyMode) {
    sb.append(method).append(' ');
    if (proxyMode || url == null)
      sb.append(url);
    else
      sb.append(url.getPath()).append((url.getQuery() == null) ? "" : "?" + url.getQuery());
    sb.append(' ').append(protocol);
  }

  public void recycled() {
    super.recycled();
    method = "GET";
    url = null;
    response = null;
    refCount = 1;
    usingProxy = proxyMode = nextHopModified = false;
    nextHop = null;
    characterEncoding = null;
    context = null;
  }

  private int id;
  private String method = "GET";
  private HttpURL url;
  private HttpResponseFacade response;
  private int refCount = 1;
  private boolean usingProxy;
  private boolean proxyMode;
  private String nextHop;
  private boolean nextHopModified;
  private String characterEncoding;
  private HttpProxyletContext context;
}
