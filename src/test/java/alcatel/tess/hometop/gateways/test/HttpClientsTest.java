/*
 * Checks the HTTP client programs against a loopback origin server that echoes each request as
 * "METHOD uri type=… x-test=… clid=… body=…". The origin, its base URL and a client configuration
 * file are set up once for the class and shared by all tests. TestGet, HttpLoader and
 * TestMultipart run in their own JVM through Program.run, because they end with System.exit, and
 * their merged output is searched for the echo lines. BasicHttpClient and the canned-message
 * parser run in this JVM. The HTTPS test starts its own TLS origin from a freshly generated key
 * pair.
 */
package alcatel.tess.hometop.gateways.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.BasicHttpClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClientsTest {

  /**
   * One folder for the whole class; it holds client.properties and every file written by file().
   */
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  static HttpServer origin;
  /**
   * Origin.start binds port 0, so the port is read back from the running server.
   */
  static String base;
  /**
   * Origin.clientConfig with no extra properties; other tests copy it and append or remove lines.
   */
  static File conf;

  @BeforeClass
  public static void start() throws Exception {
    origin = Origin.start();
    base = "http://127.0.0.1:" + origin.getAddress().getPort();
    conf = Origin.clientConfig(dir.getRoot(), "");
  }

  @AfterClass
  public static void stop() {
    origin.stop(0);
  }

  /**
   * Writing the same name again overwrites the earlier file.
   */
  static File file(String name, String text) throws Exception {
    return Origin.write(dir.getRoot(), name, text);
  }

  /**
   * Runs with no standard input and FastCache port 0. Standard error is merged into the returned
   * text, and the child is killed if it is still running 60 seconds after its output ends.
   */
  static String testGet(String... args) throws Exception {
    return Program.run(0, null, TestGet.class, args);
  }

  @Test
  public void testGetFetchesPostsAndReportsErrors() throws Exception {
    String out = testGet("-conf", conf.getPath(), "-url", base + "/page?a=1");
    assertTrue(out, out.contains("HTTP/1.1 200 OK"));
    // "type=null" shows that a plain GET sends no Content-Type, and the echoed URI shows that the
    // query string reached the origin intact.
    assertTrue(out.contains("GET /page?a=1 type=null"));

    out = testGet("-conf", conf.getPath(), "-url", base + "/form", "-post", file("post.txt", "some data").getPath(), "-ct", "text/plain");
    assertTrue(out.contains("POST /form type=text/plain x-test=null clid=null body=some data"));

    // A HEAD is answered with headers only (length -1 in Origin.handle), so the status line
    // appears but the echo line must not.
    out = testGet("-conf", conf.getPath(), "-url", base + "/h", "-head", "x");
    assertTrue(out.contains("HTTP/1.1 200 OK") && !out.contains("HEAD /h"));

    // Splitting on n occurrences gives n + 1 pieces, so 3 requests give 4 pieces, minus 1 is 3.
    assertEquals(3, testGet("-conf", conf.getPath(), "-url", base + "/c", "-count", "3").split("GET /c type").length - 1);

    // Nothing answers on loopback port 1, so request id 1 is expected to fail with a
    // ConnectException.
    out = testGet("-conf", conf.getPath(), "-url", "http://127.0.0.1:1/none");
    assertTrue(out.contains("A problem occurred while processing request id 1\njava.net.ConnectException"));

    // a config without system.confDir, which is read without default: no request
    File noConfDir = file("noconfdir.properties", new String(java.nio.file.Files.readAllBytes(conf.toPath())).replace("system.confDir=conf", ""));
    out = testGet("-conf", noConfDir.getPath(), "-url", base + "/n");
    // The client reports the missing property and sends no request, so the origin never echoes
    // "GET /n".
    assertTrue(out, out.contains("property system.confDir: property not found") && !out.contains("GET /n"));
  }

  @Test
  public void httpsTrustsAnUnknownCertificateOnlyWhenAsked() throws Exception {
    File ks = new File(dir.getRoot(), "origin.p12");
    // Builds a throwaway RSA key pair in a PKCS12 store, using the keytool of the running JDK.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "origin",
        "-keyalg", "RSA", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=localhost",
        "-validity", "2").start();
    // Exit code 0 means the keystore file was written before it is loaded.
    assertEquals(0, keytool.waitFor());
    java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
    store.load(new java.io.FileInputStream(ks), "secret".toCharArray());
    javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
    kmf.init(store, "secret".toCharArray());
    javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
    // The server presents the generated key; the null trust managers and random source leave the
    // JDK defaults.
    tls.init(kmf.getKeyManagers(), null, null);
    HttpServer server = Origin.startTls(tls);
    try {
      String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/secure";
      String out = testGet("-conf", conf.getPath(), "-url", url);
      // The default client does not trust the self-signed certificate, so the handshake fails.
      assertTrue(out, out.contains("javax.net.ssl.SSLHandshakeException"));
      // Same configuration plus a provider and the flag that accepts unknown certificates.
      File trusting = file("trusting.properties", new String(java.nio.file.Files.readAllBytes(conf.toPath()))
          + "system.httpClient.sslAuthProv=alcatel.tess.hometop.gateways.proxylet.service.client.standard.CaltarexProvider\n"
          + "system.httpClient.trustUnknCert=true\n");
      out = testGet("-conf", trusting.getPath(), "-url", url);
      assertTrue(out, out.contains("GET /secure type=null"));
    } finally {
      // Stops the TLS origin even when an assertion above fails.
      server.stop(0);
    }
  }

  @Test
  public void httpLoaderReportsItsRateAndBadStatuses() throws Exception {
    // Two clients fetch both URLs 3 times; the origin answers 404 for paths starting with
    // /missing, which the loader reports.
    String out = Program.run(0, null, HttpLoader.class, "-conf", conf.getPath(), "-client", "2", "-fetches", "3", base + "/a",
        base + "/missing");
    assertTrue(out.contains("response status=404 for request=" + base + "/missing"));
    assertTrue(out.contains("Messages/10 Secs="));
    assertTrue(out.contains("exiting ..."));
  }

  @Test
  public void basicClientGetAndPost() throws Exception {
    BasicHttpClient client = new BasicHttpClient(base + "/b");
    assertEquals(200, client.doGET());
    assertTrue(new String(client.getResponse()).startsWith("GET /b "));
    client = new BasicHttpClient(base + "/p");
    assertEquals(200, client.doPOST("text/plain", "x".getBytes()));
    assertTrue(new String(client.getResponse()).startsWith("POST /p type=text/plain x-test=null clid=null body=x"));
    client = new BasicHttpClient(base + "/missing");
    try {
      // The 404 ends in the error path; any FileNotFoundException it raises is ignored so the
      // status can still be read.
      client.doGET();
    } catch (java.io.FileNotFoundException e) { // the error path of a bad status
    }
    assertEquals(404, client.getStatus());
  }

  @Test
  public void multipartPartsAreRead() throws Exception {
    // Two parts with boundary XyZ and CRLF line ends: "title" has no Content-Type, while the file
    // part "f" declares text/x-test.
    File body = file("body", "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nHello\r\n--XyZ\r\n"
        + "Content-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\nContent-Type: text/x-test\r\n\r\nline 1\nline 2\r\n--XyZ--\r\n");
    String out = Program.run(0, null, TestMultipart.class, conf.getPath(), body.getPath(), "XyZ");
    // The part without a Content-Type header is expected to be reported as text/plain.
    assertTrue(out, out.contains("part content type:text/plain\nContent-Disposition: form-data; name=\"title\"\n\nHello\n"));
    assertTrue(out.contains("part content type:text/x-test\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\n\n"
        + "Content-Type: text/x-test\n\nline 1\nline 2"));
  }

  @Test
  public void cannedMessagesAreParsed() throws Exception {
    MainOutput run = MainOutput.run(TestHttpInputStream.class);
    // Cuts the output at the banner of the blocking request pass: part 0 holds the responses
    // parsed before it, part 1 the requests.
    String[] parts = run.out.split("---------------------- PARSING REQUEST \\(BLOCKING\\) ----------------------");
    // The third line of the output (index 2) must be the first state report, "state=0".
    assertEquals("state=0", parts[0].split("\n")[2]);
    assertTrue(parts[0].contains("HTTP/1.0 200 OK\nTransfer-Encoding: chunked\nserver: aob\n\nabcdefghijklmnopqrstuvwxyz1234567890abcdef\n"));
    assertTrue(parts[0].contains("server: foo\n\ndata with no content-length\n"));
    assertTrue(parts[1].contains("POST http://localhost:8080/3.html HTTP/1.1\nTransfer-Encoding: chunked\nserver: foobar\n\nabcdefghijklmnopqrstuvwxyz1234567890abcdef\n"));
    assertTrue(parts[1].contains("GET http://4.html/ HTTP/1.1\nserver: foo\n"));
    // Parsing ends by reporting state -1 and then DONE.
    assertTrue(run.out.endsWith("state=-1\nDONE\n"));
  }
}
