package alcatel.tess.hometop.gateways.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

/**
 * An HTTP origin server on the loopback address: it answers what it received ("METHOD path
 * headers body"), with the status 404 for the paths starting with /missing.
 */
public class Origin implements HttpHandler {

  public static HttpServer start() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new Origin());
    server.start();
    return server;
  }

  /**
   * Starts an HTTPS origin with the given TLS context.
   */
  public static HttpsServer startTls(SSLContext tls) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", new Origin());
    server.start();
    return server;
  }

  public void handle(HttpExchange ex) throws java.io.IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;)
      body.write(b);
    String reply = ex.getRequestMethod() + " " + ex.getRequestURI() + " type=" + ex.getRequestHeaders().getFirst("Content-Type")
        + " x-test=" + ex.getRequestHeaders().getFirst("X-Test") + " clid=" + ex.getRequestHeaders().get("Clid")
        + " body=" + body + "\n";
    byte[] b = reply.getBytes("ISO-8859-1");
    ex.getResponseHeaders().set("Content-Type", "text/plain");
    int status = ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200;
    ex.sendResponseHeaders(status, ex.getRequestMethod().equals("HEAD") ? -1 : b.length);
    OutputStream out = ex.getResponseBody();
    if (!ex.getRequestMethod().equals("HEAD"))
      out.write(b);
    out.close();
  }
}
