/*
 * Exercises the HTTP message facades: parsing requests from a buffer that grows between reads,
 * parsing and editing URLs, cookies on requests and responses, and writing messages with a
 * Content-Length or chunked body. Each test builds a fresh request through HttpMessageManager on a
 * new session facade. The response it checks is the one obtained from that request's getResponse.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.HttpURL;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.Test;

public class HttpMessagesTest {

  /**
   * Each call gives an independent request on a new session, and callers cast its getResponse() to
   * HttpResponseFacade.
   */
  private static HttpRequestFacade request() {
    return HttpMessageManager.makeRequest(new HttpSessionFacade("10.0.0.1"), 1);
  }

  @Test
  public void chunkedBodyArrivingInPiecesWithoutBlocking() throws Exception {
    ByteBuffer input = new ByteBuffer(16);
    HttpInputStream in = new HttpInputStream(input);
    in.init(false);
    HttpRequestFacade req = request();
    String msg = "POST http://h/x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n5;ext=1\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: t\r\n\r\n";
    // The split is the index of the second size line plus two, so the first part ends between that
    // line's CR and LF: the parser has the whole first chunk but only part of the next size line.
    int split = msg.indexOf("6\r\n") + 2;
    input.append(msg.getBytes(), 0, split);
    assertEquals(2, in.readRequest(req)); // the body is not over
    input.append(msg.getBytes(), split, msg.length() - split);
    // The same stream resumes on the same buffer once the rest arrives. A return of 0 marks a
    // complete request, with the chunk extension and trailer consumed and the two chunks joined
    // into the content.
    assertEquals(0, in.readRequest(req));
    assertEquals("hello world", new String(req.getContent()));
    assertEquals("chunked", req.getHeader("transfer-encoding"));

    // the next request: a header line without its colon is skipped, the header before it kept once
    req = request();
    msg = "GET http://h/x HTTP/1.1\r\nX-A: 1\r\nbroken\r\nX-B: 2\r\n\r\n";
    input.append(msg.getBytes(), 0, msg.length());
    assertEquals(0, in.readRequest(req));
    assertEquals(Collections.singletonList("1"), Collections.list(req.getHeaders("X-A")));
    assertEquals("2", req.getHeader("X-B"));
  }

  @Test
  public void urlsAndTheirParameters() throws Exception {
    // y's value tests percent decoding and plus-to-space, and x appears twice.
    HttpURL url = new HttpURL("http://host.example/a/b?x=1&y=%41+b&x=3");
    // The URL gives no port, so the scheme default applies; https gives 443 below.
    assertEquals(80, url.getPort());
    assertEquals("/a/b", url.getPath());
    assertEquals("A b", url.getParameterValue("y", false));
    // For the repeated x, passing true yields 3, the later of its two values.
    assertEquals("3", url.getParameterValue("x", true));
    assertEquals(2, url.getParameterSize("x"));
    // setValue replaces the path and query while the scheme and host stay, and a query name with
    // no value is kept as written.
    url.setValue("/c?z");
    assertEquals("http://host.example/c?z", url.toString());
    url.setAuthority("other:8080");
    assertEquals(8080, url.getPort());
    assertEquals(443, new HttpURL("https://s/").getPort());
  }

  @Test
  public void cookiesOfRequestsAndResponses() {
    HttpRequestFacade req = request();
    // The $Version attribute is not listed as a cookie name, and the quotes around b's value are
    // removed.
    req.addHeader("Cookie", "a=1; $Version=1; b=\"two\"");
    assertEquals(java.util.Arrays.asList("a", "b"), Collections.list(req.getCookies()));
    assertEquals("two", req.getCookie("b").getValue());
    HttpResponseFacade rsp = (HttpResponseFacade) req.getResponse();
    rsp.addHeader("Set-Cookie", "s=v; Path=/p; Max-Age=60; Secure");
    // A Set-Cookie header is parsed into an HttpCookie on the header set, and
    // CookieParser.toString writes its attributes back in the order they were given.
    HttpCookie c = (HttpCookie) rsp.getHeaders().getCookies().nextElement();
    assertEquals("s=v; Path=/p; Max-Age=60; Secure", CookieParser.toString(c));
    // The lowercase name removes the header added with capitals, and its cookie goes with it.
    rsp.removeHeader("set-cookie");
    assertEquals(false, rsp.getHeaders().getCookies().hasMoreElements());
  }

  @Test
  public void messagesAreWrittenWithTheirLengthOrChunked() throws Exception {
    HttpRequestFacade req = request();
    req.setURL(new HttpURL("http://h:8080/p?q"));
    req.setMethod("POST");
    req.setContent("abc".getBytes(), false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    req.writeTo(out, false);
    String s = out.toString();
    // The request line carries only the path and query; the Host header gets the host and the
    // non-default port from the URL, and Content-Length is 3 for "abc".
    assertEquals("POST /p?q HTTP/1.1", s.substring(0, s.indexOf("\r\n")));
    assertEquals(true, s.contains("\r\nHost: h:8080\r\n") && s.contains("\r\nContent-Length: 3\r\n") && s.endsWith("\r\n\r\nabc"));

    HttpResponseFacade rsp = (HttpResponseFacade) req.getResponse();
    rsp.setStatus(200);
    rsp.setReason("OK");
    // With chunked set, writeTo frames the 3-byte body as one chunk of size 3 followed by the
    // zero-size last chunk, and no Content-Length header is added.
    rsp.setHeader("Transfer-Encoding", "chunked");
    rsp.setContent("xyz".getBytes(), false);
    out.reset();
    rsp.writeTo(out, true);
    assertEquals(true, out.toString().endsWith("\r\n\r\n3\r\nxyz\r\n0\r\n\r\n"));
    assertNull(rsp.getHeader("Content-Length"));
  }
}
