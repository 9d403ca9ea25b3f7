package alcatel.tess.hometop.gateways.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

/**
 * An HTTP origin server on the loopback address: it answers what it received ("METHOD path
 * headers body"), with the status 404 for the paths starting with /missing, chunked for the paths
 * holding "chunked". Also writes the files
 * of the HTTP tests.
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

  /**
   * Writes a file in the folder.
   */
  public static File write(File dir, String name, String text) throws java.io.IOException {
    File f = new File(dir, name);
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f;
  }

  /**
   * Writes the configuration of the standard HTTP client, with more properties.
   */
  public static File clientConfig(File dir, String more) throws java.io.IOException {
    return write(dir, "client.properties", "system.httpClientFactory=alcatel.tess.hometop.gateways.proxylet.service.client.standard.StandardClientFactory\n"
        + "system.httpClient.maxKeepAlive=10\nsystem.httpClient.maxReqTimeout=30\nsystem.apnHeaderName=X-Apn\nsystem.confDir=conf\n" + more);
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
    ex.sendResponseHeaders(status, ex.getRequestMethod().equals("HEAD") ? -1 : ex.getRequestURI().getPath().contains("chunked") ? 0 : b.length);
    OutputStream out = ex.getResponseBody();
    if (!ex.getRequestMethod().equals("HEAD"))
      out.write(b);
    out.close();
  }
}
