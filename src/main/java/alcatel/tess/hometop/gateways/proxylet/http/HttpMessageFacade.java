/*
 * Holds what requests and responses share and writes it out in HTTP/1.x wire form. Headers are
 * kept as name to Vector of values. Adding or removing Transfer-Encoding or the cookie header
 * keeps the chunked flag and the parsed cookie list in step, so hdrs should change only through
 * these methods. Content builds up through setContent and appendContent. writeTo, or
 * writeHeadersTo then writeBodyTo, emits the subclass's first line, the headers and the body,
 * emptying the content as it goes. recycled() resets every field so a pooled instance can be
 * reused.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEvent;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventListener;
import alcatel.tess.hometop.gateways.proxylet.engine.event.AsynchronousEventScheduler;
import alcatel.tess.hometop.gateways.utils.ByteBuffer;
import alcatel.tess.hometop.gateways.utils.Recyclable;
import alcatel.tess.hometop.gateways.utils.StringCaseHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpMessage;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpSession;
import com.caltarex.proxylet.http.HttpURL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * What requests and responses share: headers, cookies, attributes, content, the listeners of
 * their events and their place in the proxylet chains. A message is its own body (HttpBody); its
 * headers are seen through getHeaders().
 */
public abstract class HttpMessageFacade implements HttpMessage, HttpBody, Recyclable,
    ProxyletChain.ProxyletStateTracker, AsynchronousEventListener {

  /**
   * Chooses the header that feeds the cookie list: Cookie for a request, Set-Cookie for a
   * response.
   */
  public abstract boolean isRequest();

  public abstract HttpURL getURL();

  public abstract HttpRequest getRequest();

  public abstract HttpResponse getResponse();

  /**
   * Writes the first line of the message.
   * 
   * @param proxyMode true to write the absolute URL of a request
   */
  protected abstract void writeFirstLine(StringBuffer sb, boolean proxyMode);

  // ---------- headers

  public void addHeader(String name, String value) {
    // The first value of a name creates its Vector; later values are appended in the order they
    // arrive.
    Vector values = (Vector) hdrs.get(name);
    if (values == null)
      hdrs.put(name, values = new Vector());
    values.add(value);
    // Only the last Transfer-Encoding value added decides the flag: "gzip, chunked" sets it, and a
    // later "chunked, gzip" clears it.
    if (name.equalsIgnoreCase("Transfer-Encoding"))
      chunked = value.trim().toLowerCase().endsWith("chunked");
    // Each cookie header value is parsed into cookies as it is added, so the list grows with every
    // Cookie or Set-Cookie value.
    if (name.equalsIgnoreCase(isRequest() ? "Cookie" : "Set-Cookie"))
      CookieParser.parse(value, isRequest(), cookies);
  }

  /**
   * Removing first drops all earlier values and resets chunked or the cookies. addHeader then
   * derives them again from the single new value.
   */
  public void setHeader(String name, String value) {
    removeHeader(name);
    addHeader(name, value);
  }

  /**
   * Returns the first value of the header, or null (also for a null name: a header the
   * configuration does not name).
   */
  public String getHeader(String name) {
    Vector values = (name == null) ? null : (Vector) hdrs.get(name);
    return (values == null || values.isEmpty()) ? null : (String) values.get(0);
  }

  /**
   * Returns every value of the header.
   */
  public Enumeration getHeaders(String name) {
    // An absent name gives an empty enumeration rather than null, so callers can loop without a
    // check.
    Vector values = (Vector) hdrs.get(name);
    return (values == null) ? new Vector().elements() : values.elements();
  }

  public Enumeration getHeaderNames() {
    return hdrs.keys();
  }

  /**
   * Removes the header; returns its first value, or null.
   */
  public String removeHeader(String name) {
    String value = getHeader(name);
    hdrs.remove(name);
    // Without Transfer-Encoding the body is no longer framed in chunks, and writeTo falls back to
    // Content-Length.
    if (name.equalsIgnoreCase("Transfer-Encoding"))
      chunked = false;
    // The cookie list is cleared as a whole, because it does not record which header value each
    // cookie came from.
    if (name.equalsIgnoreCase(isRequest() ? "Cookie" : "Set-Cookie"))
      cookies.clear();
    return value;
  }

  /**
   * Also resets what addHeader derived from the headers: the cookies and the chunked flag.
   */
  public void removeHeaders() {
    hdrs.clear();
    cookies.clear();
    chunked = false;
  }

  public String getContentType() {
    return getHeader("Content-Type");
  }

  /**
   * A missing or non-numeric value gives def. Spaces are trimmed, so " 42 " gives 42, while
   * "42abc" gives def.
   */
  public int getIntHeader(String name, int def) {
    String value = getHeader(name);
    try {
      return (value == null) ? def : Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * The same inner view is returned each time. Its writes go through this object's methods, so
   * chunked and cookies stay in step.
   */
  public HttpHeaders getHeaders() {
    return headers;
  }

  /**
   * The message is its own body, so body calls act on this object's content.
   */
  public HttpBody getBody() {
    return this;
  }

  // ---------- attributes

  public Object getAttribute(Object name) {
    return attrs.get(name);
  }

  public Object getAttribute(String name) {
    return attrs.get(name);
  }

  /**
   * A null value removes the attribute instead of storing null.
   */
  public void setAttribute(Object name, Object value) {
    if (value == null)
      attrs.remove(name);
    else
      attrs.put(name, value);
  }

  public Object removeAttribute(Object name) {
    return attrs.remove(name);
  }

  public Enumeration getAttributeNames() {
    return attrs.keys();
  }

  public HttpSession getSession() {
    return session;
  }

  public void setSession(HttpSession session) {
    this.session = session;
  }

  public String getProtocol() {
    return protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  // ---------- content

  /**
   * Returns the content not yet written out.
   */
  public byte[] getContent() {
    ByteBuffer copy = (ByteBuffer) content.clone();
    byte[] b = new byte[copy.available()];
    copy.read(b, 0, b.length);
    return b;
  }

  public void setContent(byte[] b, boolean copy) {
    setContent(b, 0, b.length, copy);
  }

  /**
   * init() restarts the buffer, as clearContent does, so the new bytes replace any earlier
   * content.
   */
  public void setContent(byte[] b, int off, int len, boolean copy) {
    content.init();
    content.append(b, off, len);
  }

  /**
   * Keeps the caller's buffer itself. writeBodyTo and recycled then clear that same object.
   */
  public void setContent(ByteBuffer buffer) {
    content = buffer;
  }

  public ByteBuffer getContentByteBuffer() {
    return content;
  }

  public void clearContent() {
    content.init();
  }

  public int getSize() {
    return content.available();
  }

  /**
   * Reads the rest of the stream into the content.
   */
  public void appendContent(InputStream in) throws IOException {
    // Reads in 4096-byte steps until read returns -1, so it blocks until the stream ends.
    byte[] b = new byte[4096];
    for (int n; (n = in.read(b)) != -1;)
      content.append(b, 0, n);
  }

  /**
   * Reads up to len bytes of the stream into the content.
   */
  public void appendContent(InputStream in, int len) throws IOException {
    // The scratch array is no larger than len. With full reads, len 100 reads 100 bytes once, and
    // len 10000 reads 4096, 4096, then 1808.
    byte[] b = new byte[Math.min(len, 4096)];
    while (len > 0) {
      int n = in.read(b, 0, Math.min(len, b.length));
      if (n <= 0) // the end, or nothing more available
        break;
      content.append(b, 0, n);
      len -= n;
    }
  }

  // ---------- events

  public void registerProxyletEventListener(ProxyletEventListener listener) {
    // A listener already present, by reference, is ignored. Otherwise a new array one longer
    // replaces the old one, so a delivery that already took the array is not disturbed.
    for (int i = 0; i < eventListeners.length; i++)
      if (eventListeners[i] == listener)
        return;
    ProxyletEventListener[] l = new ProxyletEventListener[eventListeners.length + 1];
    System.arraycopy(eventListeners, 0, l, 0, eventListeners.length);
    l[eventListeners.length] = listener;
    eventListeners = l;
  }

  /**
   * Hands the event to the listeners of the message, now or (async) on the threads of the
   * AsynchronousEventScheduler.
   */
  public void fireProxyletEvent(ProxyletEvent event, boolean async) {
    // Async passes this message as listener, with the event and type 0, to the scheduler. Sync
    // calls asynchronousEvent directly on the caller's thread.
    if (async)
      AsynchronousEventScheduler.schedule(new AsynchronousEvent(this, event, 0));
    else
      asynchronousEvent(event, 0);
  }

  public void fireProxyletEvent(Object source, boolean async) {
    fireProxyletEvent(new ProxyletEvent(source, this), async);
  }

  public void asynchronousEvent(Object event, int type) {
    // Taking the array once fixes the listener set for this delivery, in registration order. A
    // listener that throws is logged, and the remaining listeners still get the event.
    ProxyletEventListener[] l = eventListeners;
    for (int i = 0; i < l.length; i++) {
      try {
        l[i].proxyletEvent((ProxyletEvent) event);
      } catch (Throwable t) {
        Traces.pxlet.logWarn("Exception in the listener of a proxylet event", t);
      }
    }
  }

  // ---------- proxylet state

  public int getProxyletState() {
    return proxyletState;
  }

  public void setProxyletState(int state) {
    proxyletState = state;
  }

  /**
   * Returns how many proxylets take the body of the message.
   */
  public int getProxyletsSize() {
    return proxylets.size();
  }

  public ArrayList getProxylets() {
    return proxylets;
  }

  /**
   * State 0 and no proxylets taking the body; recycled calls this between uses.
   */
  public void initProxyletState() {
    proxyletState = 0;
    proxylets.clear();
  }

  // ---------- output

  /**
   * Writes the whole message; a body not sent chunked gets its Content-Length.
   */
  public void writeTo(OutputStream out, boolean proxyMode) throws IOException {
    // Unless the body is chunked, Content-Length is rewritten from the buffered size, for example
    // 120 bytes gives "Content-Length: 120". An empty body without that header gets none. 0 is
    // written only when the header was already there.
    if (!chunked && (getSize() > 0 || getHeader("Content-Length") != null))
      setHeader("Content-Length", String.valueOf(getSize()));
    writeHeadersTo(out, proxyMode);
    writeBodyTo(out, true);
  }

  /**
   * Writes the first line and the headers.
   */
  public void writeHeadersTo(OutputStream out, boolean proxyMode) throws IOException {
    StringBuffer sb = new StringBuffer();
    writeFirstLine(sb, proxyMode);
    sb.append("\r\n");
    for (Enumeration e = hdrs.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      // Transfer-Encoding is left out while chunked is false, e.g. after "chunked, gzip", so the
      // head matches how writeBodyTo frames the body.
      if (name.equalsIgnoreCase("Transfer-Encoding") && !chunked)
        continue;
      for (Enumeration v = getHeaders(name); v.hasMoreElements();)
        sb.append(name).append(": ").append(v.nextElement()).append("\r\n");
    }
    sb.append("\r\n");
    // The whole head goes out in one write. ISO-8859-1 turns each char below 256 into one byte.
    out.write(sb.toString().getBytes("ISO-8859-1"));
  }

  /**
   * Writes the content not yet written, and empties it.
   * 
   * @param last true when it is the end of the body
   */
  public void writeBodyTo(OutputStream out, boolean last) throws IOException {
    byte[] b = getContent();
    // Each call that has content writes one chunk with a hex size line: 300 bytes gives "12c\r\n",
    // the bytes, then CRLF. No chunk is written for empty content, since a zero-size chunk would
    // end the body.
    if (chunked) {
      if (b.length > 0) {
        out.write((Integer.toHexString(b.length) + "\r\n").getBytes("ISO-8859-1"));
        out.write(b);
        out.write(CRLF);
      }
      // The zero-size chunk and an empty trailer close the chunked body; only the final call
      // should pass last.
      if (last)
        out.write("0\r\n\r\n".getBytes("ISO-8859-1"));
    } else {
      // Without chunking the bytes go out as they are, and last has no effect.
      out.write(b);
    }
    // Flushing then clearing means the next call writes only bytes appended after this one.
    out.flush();
    clearContent();
  }

  public String toString() {
    return toString(true, true);
  }

  public String toString(boolean headers, boolean body) {
    return toString(headers, body, false);
  }

  /**
   * @param oneLine true to give the first line only
   */
  public String toString(boolean headers, boolean body, boolean oneLine) {
    StringBuffer sb = new StringBuffer();
    // Always uses the proxy form of the first line, ends lines with \n rather than CRLF, and
    // decodes the body with the platform charset, so it differs from what writeTo sends.
    writeFirstLine(sb, true);
    if (oneLine)
      return sb.toString();
    sb.append('\n');
    if (headers)
      for (Enumeration e = hdrs.keys(); e.hasMoreElements();) {
        String name = (String) e.nextElement();
        for (Enumeration v = getHeaders(name); v.hasMoreElements();)
          sb.append(name).append(": ").append(v.nextElement()).append('\n');
      }
    if (body && getSize() > 0)
      sb.append('\n').append(new String(getContent()));
    return sb.toString();
  }

  // ---------- recycling

  public boolean isValid() {
    return true;
  }

  /**
   * The content buffer is restarted in place, not replaced, so a buffer passed to setContent stays
   * attached after recycling.
   */
  public void recycled() {
    hdrs.clear();
    cookies.clear();
    attrs.clear();
    protocol = "HTTP/1.1";
    session = null;
    chunked = false;
    eventListeners = new ProxyletEventListener[0];
    initProxyletState();
    content.init();
  }

  /**
   * The headers of the message, as proxylets see them.
   */
  private class Headers implements HttpHeaders {
    public String getHeader(String name) {
      return HttpMessageFacade.this.getHeader(name);
    }

    public Enumeration getHeaderNames() {
      return HttpMessageFacade.this.getHeaderNames();
    }

    public void setHeader(String name, String value) {
      HttpMessageFacade.this.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
      HttpMessageFacade.this.addHeader(name, value);
    }

    public String removeHeader(String name) {
      return HttpMessageFacade.this.removeHeader(name);
    }

    public void removeHeaders() {
      HttpMessageFacade.this.removeHeaders();
    }

    public String getContentType() {
      return HttpMessageFacade.this.getContentType();
    }

    /**
     * Replaces every earlier Content-Type value with the single new one.
     */
    public void setContentType(String type) {
      HttpMessageFacade.this.setHeader("Content-Type", type);
    }

    /**
     * Copies the HttpCookie objects into a new list, so later header changes do not disturb an
     * enumeration in progress.
     */
    public Enumeration getCookies() {
      return Collections.enumeration(new ArrayList(cookies));
    }

    public HttpSession getSession() {
      return session;
    }

    public HttpRequest getRequest() {
      return HttpMessageFacade.this.getRequest();
    }

    public HttpResponse getResponse() {
      return HttpMessageFacade.this.getResponse();
    }
  }

  /**
   * Ends the data of each chunk.
   */
  private static final byte[] CRLF = { '\r', '\n' };

  StringCaseHashtable hdrs = new StringCaseHashtable(); // name -> Vector of values
  Vector cookies = new Vector(); // HttpCookie
  alcatel.tess.hometop.gateways.utils.Hashtable attrs = new alcatel.tess.hometop.gateways.utils.Hashtable();
  String protocol = "HTTP/1.1";
  HttpSession session;
  /**
   * True only while the last Transfer-Encoding value added ends in chunked. It decides both the
   * body framing and whether that header is written.
   */
  boolean chunked;
  /**
   * Replaced, never changed in place, when a listener registers.
   */
  ProxyletEventListener[] eventListeners = new ProxyletEventListener[0];
  ArrayList proxylets = new ArrayList(); // the proxylets taking the body
  int proxyletState;
  private ByteBuffer content = new ByteBuffer(256);
  /**
   * One view per message, handed out by getHeaders().
   */
  private final Headers headers = new Headers();
}
