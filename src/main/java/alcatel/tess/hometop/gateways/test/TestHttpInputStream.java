/*
 * Checks HttpInputStream's blocking parser on back-to-back HTTP messages held in one byte buffer,
 * once for responses and once for requests. testBlocking reads one message per loop into a new
 * pooled request, or into that request's response object. It prints each parsed message and stops
 * when the reader reports -1 for end of input. The samples cover a body framed by Content-Length,
 * chunked bodies with chunk extensions and trailers, a request with no body, and a response whose
 * body has no declared length.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import java.io.IOException;

public class TestHttpInputStream {
  
  /**
   * Four pipelined requests. The chunk sizes are hexadecimal: 1a is 26 (the letters a to z) and 10
   * is 16 (the sixteen characters "1234567890abcdef"). The "; ignore-stuff-here" chunk extension
   * and the two trailer headers after the 0 chunk must be skipped by the parser.
   */
  private static String REQ =
    "POST http://localhost:8080/1.html HTTP/1.1\r\n" +
    "server:test\r\n" +
    "content-type : text/plain\r\n"+
    "content-length:4\r\n"+
    "\r\n"+
    "four"+ 
    // 2nd chunked body starts here
    "POST http://localhost:8080/2.html HTTP/1.1\r\n"+
    "server:aob\r\n"+
    "Transfer-Encoding: chunked\r\n\r\n" +
    "1a; ignore-stuff-here\r\n" +
    "abcdefghijklmnopqrstuvwxyz\r\n" +
    "10\r\n" +
    "1234567890abcdef\r\n" +
    "0\r\n" +
    "some-footer: some-value\r\n" +
    "another-footer: another-value\r\n" +
    "\r\n"+
    // 3rd chunked body starts here
    "POST http://localhost:8080/3.html HTTP/1.1\r\n"+
    "server:foobar\r\n"+
    "Transfer-Encoding: chunked\r\n\r\n" +
    "1a; ignore-stuff-here\r\n" +
    "abcdefghijklmnopqrstuvwxyz\r\n" +
    "10\r\n" +
    "1234567890abcdef\r\n" +
    "0\r\n" +
    "some-footer: some-value\r\n" +
    "another-footer: another-value\r\n" +
    "\r\n"+
    // 4th empty body starts here
    "GET http://4.html HTTP/1.1\r\n"+
    "server:foo\r\n"+
    "\r\n"
     ;

  private static byte[] REQB = REQ.getBytes();
  
  /**
   * The third response has neither Content-Length nor chunked encoding, so under HTTP/1.0 its body
   * runs until the input ends.
   */
  private static String RSP =
    "HTTP/1.0 200\r\n" +
    "server:test\r\n" +
    "content-type : text/plain\r\n"+
    "content-length:4\r\n"+
    "\r\n"+
    "four"+ 
    // 2nd chunked body starts here
    "HTTP/1.0 200 OK\r\n"+
    "server:aob\r\n"+
    "Transfer-Encoding: chunked\r\n\r\n" +
    "1a; ignore-stuff-here\r\n" +
    "abcdefghijklmnopqrstuvwxyz\r\n" +
    "10\r\n" +
    "1234567890abcdef\r\n" +
    "0\r\n" +
    "some-footer: some-value\r\n" +
    "another-footer: another-value\r\n" +
    "\r\n"+
    // 3rd response without content-length
    "HTTP/1.0 200 OK\r\n"+
    "server:foo\r\n"+
    "\r\n"+
    "data with no content-length"  ;

  private static byte[] RSPB = RSP.getBytes();

  public static void main(String[] argv) 
    throws Exception
  { 
    testBlocking(RSPB); 
    testBlocking(REQB); 
  }

  public static void testBlocking(byte[] data) 
    throws IOException
  {
    ByteBuffer buf = new ByteBuffer(data);
    HttpInputStream in = new HttpInputStream(buf);
    HttpRequestFacade req;

    // The mode is chosen by array identity, not by content, so only the RSPB array itself is
    // parsed as responses.
    if (data == RSPB)
      System.out.println("---------------------- PARSING RESPONSE (BLOCKING) ----------------------\n");
    else
      System.out.println("---------------------- PARSING REQUEST (BLOCKING) ----------------------\n");
    
    while (true) {
      // Each message gets a new request. In response mode only its attached response object is
      // filled in.
      req = HttpMessageManager.makeRequest(
                                       new HttpSessionFacade(null), -1);
      // Only -1 is interpreted here; any other state is just printed.
      int state = (data == RSPB) ? in.readResponse((HttpResponseFacade) req.getResponse()) : in.readRequest(req);
      
      System.out.println("state="+state);

      // -1: end of input
      if (state == -1)
	break;
      
      if (data == RSPB) 
	System.out.println(req.getResponse());
      else
	System.out.println(req);

      System.out.println("------------------------------------");

      // The request goes back to the manager's pool after printing, before the next one is made.
      HttpMessageManager.releaseRequest(req);
    }

    System.out.println("DONE");

    in.close();
  }
}
