/*
 * Starts the HTTP stack and the callout server as separate processes, configured through a
 * fast-cache database, and sends requests through the stack's HTTP port to a local origin server.
 * start() seeds the database and launches the origin and the stack. It then adds a context 3 for
 * /fail* with FailingProxylet to the shipped descriptors, stores them with Manage, starts PxServer
 * and polls until a response shows the clid value. The tests check chain flows, a single alarm for
 * repeated failures, the mux and standard HTTP clients, and DNS over the mux.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.dbase.DbaseLib;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylet.service.client.multiplex.MuxClientFactory;
import alcatel.tess.hometop.gateways.proxylet.service.dns.DNSClient;
import alcatel.tess.hometop.gateways.proxylet.service.dns.DNSManager;
import alcatel.tess.hometop.gateways.test.HttpLoader;
import alcatel.tess.hometop.gateways.test.Origin;
import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.test.TestGet;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.server.FastCacheServer;
import com.caltarex.mgmt.scripting.Manage;
import com.caltarex.nxproxy.HttpStack;
import com.caltarex.proxylet.dns.DnsResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The callout server started by hand with its seven arguments, against the HTTP stack stand-in,
 * with the shipped descriptors and a context of a failing proxylet for the paths /fail*.
 */
public class PxServerTest {

  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  /**
   * Shared by every test: set once in start() and released in stop(). The ports are chosen before
   * the stack starts so the stack and the stored configuration agree.
   */
  static FastCacheServer db;
  static HttpServer origin;
  static Process stack, pxServer;
  static int httpPort, muxPort;
  static String base;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the cache server pick its port, which getPort supplies to Manage, PxServer and
    // the DbaseLib clients.
    db = new FastCacheServer(0);
    db.load("fastcache-seed.txt");
    origin = Origin.start();
    base = "http://127.0.0.1:" + origin.getAddress().getPort();
    httpPort = freePort();
    muxPort = freePort();
    int filterPort = freePort();
    stack = Program.start(0, HttpStack.class, "-http", "" + httpPort, "-mux", "" + muxPort, "-filter", "" + filterPort);
    stack.getInputStream().read(); // it listens
    // The shared id 3 links the two additions: the container descriptor gets the path criterion,
    // and the contexts descriptor gets the request chain holding FailingProxylet.
    String container = read("container.xml").replace("</container>", "<context id=\"3\"><criterion>[path=/fail*]</criterion></context></container>");
    String contexts = read("contexts.xml").replace("</contexts>", "<context id=\"3\"><request-chain><proxylet><proxylet-name>fail</proxylet-name><proxylet-class>"
        + FailingProxylet.class.getName() + "</proxylet-class></proxylet></request-chain></context></contexts>");
    // Manage reads this script from its input. Each updateModuleProperty names a module, a
    // property and a file path or value, and all three are stored before PxServer is launched.
    Program.run(db.getPort(), "updateModuleProperty\nProxylet Configuration\npxlet.container\n" + Origin.write(dir.getRoot(), "c.xml", container)
        + "\nupdateModuleProperty\nProxylet Configuration\npxlet.contexts\n" + Origin.write(dir.getRoot(), "x.xml", contexts)
        + "\nupdateModuleProperty\nSystem Configuration\nsystem.muxClient.filterPort\n" + filterPort + "\nexit\n", Manage.class);
    pxServer = Program.start(db.getPort(), PxServer.class, "PxServer", "px1", "267", "localhost", "1", "localhost", "0");
    // Drains PxServer's output into a log file so the child process never stalls on a full pipe; a
    // copy error ends the drain quietly.
    new Thread() {
      public void run() {
        try {
          Files.copy(pxServer.getInputStream(), Paths.get("target/pxserver.log"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
        }
      }
    }.start();
    // Readiness poll of up to 80 tries 250 ms apart, about 20 s, until the chains have added the
    // clid value. fetch returns error text instead of throwing, so an early failure just retries,
    // and the tests still run if the limit is reached.
    for (int i = 0; i < 80 && !fetch(base + "/test/a", null).contains("clid=[066060"); i++)
      Thread.sleep(250);
  }

  @AfterClass
  public static void stop() throws Exception {
    // The processes stop before the origin and the database, so nothing still uses the database
    // when it closes.
    pxServer.destroy();
    stack.destroy();
    origin.stop(0);
    db.close();
  }

  static int freePort() throws Exception {
    // Binding to port 0 gets an ephemeral port from the OS. The socket is closed so another
    // process can bind the same number.
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  static String read(String descriptor) throws Exception {
    // The path is relative to the working directory, so the tests must run from the module root.
    return new String(Files.readAllBytes(Paths.get("src/main/resources/proxylets", descriptor)), "UTF-8");
  }

  /**
   * Fetches the URL through the HTTP port of the stack; returns the status and the body, or the
   * error.
   */
  static String fetch(String url, String post) {
    try {
      // The stack serves as an HTTP proxy here, so the request line carries the absolute URL. The
      // 20 s read timeout bounds a flow that never answers.
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", httpPort)));
      c.setReadTimeout(20000);
      if (post != null) {
        c.setDoOutput(true);
        c.getOutputStream().write(post.getBytes());
      }
      // HttpURLConnection throws from getInputStream for status 400 and above, so the error stream
      // is read instead.
      InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
      return c.getResponseCode() + " " + Program.read(in);
    } catch (Exception e) {
      // Failures come back as text that tests match, such as the "Unexpected end of file from
      // server" of the failing context.
      return e.toString();
    }
  }

  @Test
  public void flowsGoThroughTheChainsOfTheirContext() throws Exception {
    // The origin echoes the method, path, content type, x-test and clid; here only /test paths
    // come back with the clid value set.
    assertTrue(fetch(base + "/test/a", null).startsWith("200 GET /test/a type=null x-test=null clid=[066060, clid_param]"));
    assertTrue(fetch(base + "/other", null).startsWith("200 GET /other type=null x-test=null clid=null"));
    // HttpURLConnection sends the form content type on a POST when none is set.
    assertTrue(fetch(base + "/test/p", "posted").contains("POST /test/p type=application/x-www-form-urlencoded x-test=null clid=[066060, clid_param] body=posted"));
    assertTrue(fetch(base + "/test/chunked", null).startsWith("200 GET /test/chunked type=null"));
    // GetByNameProxylet resolves the host name through the stack
    assertTrue(fetch("http://localhost:" + origin.getAddress().getPort() + "/dns/x", null).contains("clid=[066060, clid_param]"));
    // Nothing listens on port 1 of the loopback address, so the reply is a 502 instead of an
    // origin response.
    assertTrue(fetch("http://127.0.0.1:1/test/a", null).startsWith("502 Cannot reach the server"));

    // a client that leaves in the middle of its request
    Socket early = new Socket("127.0.0.1", httpPort);
    // Content-Length promises 100 bytes, but only 3 are sent before the socket closes; the next
    // fetch shows requests are still served.
    early.getOutputStream().write(("POST " + base + "/test/p HTTP/1.1\r\nContent-Length: 100\r\n\r\nabc").getBytes());
    Thread.sleep(300);
    early.close();
    assertTrue(fetch(base + "/test/after", null).startsWith("200 GET /test/after"));

    // the sessions of the clients, stored by the request and response chains
    DbaseLib sessions = new DbaseLib(50);
    // After the flows above, listing with an empty key must return at least one stored session.
    sessions.connect("127.0.0.1", db.getPort());
    assertTrue(sessions.list(new byte[0]).size() > 0);
  }

  @Test
  public void aFailingProxyletEndsTheFlowAndRaisesOneAlarm() throws Exception {
    // For each request the proxylet throws, and the connection closes with no response, which
    // HttpURLConnection reports as an unexpected end of file.
    for (int i = 0; i < 3; i++) {
      String failed = fetch(base + "/fail/" + i, null);
      assertTrue(failed, failed.contains("Unexpected end of file from server"));
    }
    // Leaves time for the alarm to reach the database before it is listed.
    Thread.sleep(1000);
    DbaseLib alarms = new DbaseLib(14);
    alarms.connect("127.0.0.1", db.getPort());
    // Three failures must give exactly one alarm entry.
    assertEquals(1, alarms.list(new byte[0]).size());
  }

  @Test
  public void muxClientsAndTheClientOfTheProxylets() throws Exception {
    // This client configuration names MuxClientFactory and points it at the stack's regular and
    // mux ports. The container and contexts are empty, so PxServer's init in FacadeCaller deploys
    // no proxylets.
    File conf = Origin.write(dir.getRoot(), "mux.properties", "system.httpClientFactory=" + MuxClientFactory.class.getName()
        + "\nsystem.muxClient.host=127.0.0.1\nsystem.muxClient.regularPort=" + httpPort + "\nsystem.muxClient.muxPort=" + muxPort
        + "\nsystem.apnHeaderName=X-Apn\nsystem.confDir=conf\nsystem.timerPeriod=30\ntracer.http.level=7\npxlet.container=<container/>\npxlet.contexts=<contexts/>\n");
    assertTrue(Program.run(0, null, TestGet.class, "-conf", conf.getPath(), "-url", base + "/m").contains("GET /m type=null"));
    // The origin does not serve /missing, so the loader's fetches get 404.
    assertTrue(Program.run(0, null, HttpLoader.class, "-conf", conf.getPath(), "-client", "1", "-fetches", "2", base + "/missing").contains("response status=404"));

    // after PxServer's init, through the mux client, then the standard client
    String out = Program.run(0, null, FacadeCaller.class, conf.getPath(), base + "/f");
    File std = Origin.clientConfig(dir.getRoot(), "system.muxClient.host=127.0.0.1\nsystem.timerPeriod=30\npxlet.container=<container/>\npxlet.contexts=<contexts/>\n");
    out += Program.run(0, null, FacadeCaller.class, std.getPath(), base + "/f");
    assertEquals(out, 2, out.split("GET 200 GET /f type=null").length - 1);
    assertEquals(out, 2, out.split("POST 200 POST /f type=text/plain x-test=null clid=null body=posted").length - 1);
    assertEquals(out, 2, out.split("licence: No valid http client license for proxylet: HTTPClient").length - 1);
  }

  @Test
  public void dnsQueriesOverTheMux() throws Exception {
    Config config = new Config();
    config.setProperty("system.muxClient.host", "127.0.0.1");
    config.setProperty("system.muxClient.regularPort", "" + httpPort);
    config.setProperty("system.muxClient.muxPort", "" + muxPort);
    // A short maximum request timeout stops each lookup made before the mux link is up from
    // blocking long.
    config.setProperty(DNSManager.CNF_DNS_MAXREQTIMEOUT, "1");
    DNSManager.init(config);
    new MuxClientFactory().init(config);
    DNSClient dns = new DNSClient();
    String[] found = {};
    for (int i = 0; i < 20 && found.length == 0; i++) // until the link is up
      found = dns.getHostByName("localhost");
    assertTrue(Arrays.asList(found).contains("127.0.0.1"));

    // A one-slot array lets the anonymous handler pass its addresses back; the loop below polls it
    // for up to 2 s.
    final String[][] answer = new String[1][];
    assertTrue(dns.getHostByNameAsync("localhost", new DnsResponseHandler() {
      public synchronized void handleDnsResponse(String host, String[] addresses, int status) {
        answer[0] = addresses;
        notify();
      }
    }));
    for (int i = 0; i < 20 && answer[0] == null; i++)
      Thread.sleep(100);
    assertTrue(Arrays.asList(answer[0]).contains("127.0.0.1"));

    // the per-request cache of the norverio client
    HttpRequestFacade request = HttpMessageManager.makeRequest(new HttpSessionFacade("127.0.0.1"), 1);
    cn.com.norverio.wapgw.utils.DNSClient cached = cn.com.norverio.wapgw.utils.DNSClient.getInstance();
    assertTrue(Arrays.asList(cached.getIpAddr("localhost", request)).contains("127.0.0.1"));
    // The cached client stores each lookup as a request attribute named "dns.result." plus the
    // host. An attribute planted for "cached" is returned as given, so getIpAddr reads the
    // attribute before resolving.
    assertTrue(Arrays.asList((String[]) request.getAttribute("dns.result.localhost")).contains("127.0.0.1"));
    request.setAttribute("dns.result.cached", new String[] { "10.0.0.1" });
    assertEquals("10.0.0.1", cached.getIpAddr("cached", request)[0]);
    // The reverse lookup of the loopback address must yield "localhost" first.
    assertEquals("localhost", cached.getHostName("127.0.0.1")[0]);
  }
}
