/*
 * Drives the HTTP proxylet container and engine end to end. Helpers build a container from inline
 * container and context XML held in a Config, then make requests bound to a client session. The
 * tests check which chains run under which criteria, and the codes that handleRequest,
 * handleHeaders, handleBody and resume return. They also cover criterion parsing and
 * simplification and the refusal of malformed descriptors. With real database and origin servers,
 * the shipped descriptors, session serialization and a startup failure are checked through TestGet
 * and HttpLoader run via Program.
 */
package alcatel.tess.hometop.gateways.proxylet.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionManager;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.test.Origin;
import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.test.TestDatabase;
import alcatel.tess.hometop.gateways.test.TestGet;
import alcatel.tess.hometop.gateways.test.HttpLoader;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.dbase.server.FastCacheServer;
import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.http.HttpURL;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyletEngineTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Format slots: proxylet name, class, then an optional criterion element, filled by proxylet().
   */
  private static final String PROXYLET = "<proxylet><proxylet-name>%s</proxylet-name><proxylet-class>%s</proxylet-class>%s</proxylet>";
  private static final String TEST = "alcatel.tess.hometop.gateways.test.TestProxylet";
  // the serializer finds the database with the dbCache settings, whatever db.host and db.port say
  private static final String SERIALIZER = "<proxylet><proxylet-name>s</proxylet-name><proxylet-class>alcatel.tess.hometop.gateways.proxylets.utils.SessionSerializerProxylet</proxylet-class>"
      + "<init-param><param-name>db.host</param-name><param-value>localhost</param-value></init-param>"
      + "<init-param><param-name>db.port</param-name><param-value>0</param-value></init-param>"
      + "<init-param><param-name>ser.db.id</param-name><param-value>51</param-value></init-param>"
      + "<init-param><param-name>ser.db.offset</param-name><param-value>0</param-value></init-param></proxylet>";

  /**
   * The same class as the SERIALIZER proxylet, registered here as a session listener of the
   * context in the redeploy test.
   */
  private static final String SESSION_LISTENER = "alcatel.tess.hometop.gateways.proxylets.utils.SessionSerializerProxylet";

  private static String proxylet(String name, String cls, String criterion) {
    // A null criterion gives an empty string, so the proxylet element then carries no criterion
    // element at all.
    return String.format(PROXYLET, name, cls, (criterion == null) ? "" : "<criterion>" + criterion + "</criterion>");
  }

  private static HttpProxyletContainer container(String containerXml, String contextsXml) throws Exception {
    // Both descriptors travel as Config properties under keys "c" and "x", which load receives as
    // the names to look up.
    Config config = new Config();
    config.setProperty("c", containerXml);
    config.setProperty("x", contextsXml);
    HttpProxyletContainer container = new HttpProxyletContainer(null);
    // load parses the descriptors before init(config); the malformed-descriptor test relies on
    // failures here surfacing as ConfigException.
    container.load(config, "c", "x");
    container.init(config);
    return container;
  }

  private static HttpRequestFacade request(HttpProxyletContainer container, String client, String url) throws Exception {
    // The client address given to the session is what the clientip criterion later judges.
    HttpRequestFacade req = HttpMessageManager.makeRequest(new HttpSessionFacade(client), 1);
    container.init(req);
    req.setURL(new HttpURL(url));
    return req;
  }

  @Test
  public void chainsRunOnTheRequestsTheirCriteriaMatch() throws Exception {
    // Context 1 takes port 8080 or hosts under the wildcard domain. Inside it, the test proxylet
    // runs only for clients the clientip pattern does not match, on paths starting with /a. The
    // DNS proxylet has no criterion, and the response chain holds the test proxylet alone.
    HttpProxyletContainer container = container(
        "<container><context id=\"1\"><criterion><or><port>8080</port><host>*.example.com</host></or></criterion></context></container>",
        "<contexts><context id=\"1\"><request-chain>"
            + proxylet("test", TEST, "<and><not><clientip>10.*</clientip></not><path>/a*</path></and>")
            + proxylet("dns", "alcatel.tess.hometop.gateways.proxylet.engine.http.GetByNameProxylet", null)
            + "</request-chain><response-chain>" + proxylet("test", TEST, null) + "</response-chain></context></contexts>");
    HttpProxyletEngine engine = (HttpProxyletEngine) container.getProxyletEngine();

    HttpRequestFacade req = request(container, "127.0.0.1", "http://127.0.0.1:8080/abc");
    // The test proxylet adds two clid values, and the DNS proxylet stores the lookup of the URL
    // host under dns.result plus the host; 103 is the code expected when the chain finishes within
    // this call.
    assertEquals(103, engine.handleRequest(req, true));
    assertEquals(Arrays.asList("066060", "clid_param"), java.util.Collections.list(req.getHeaders("clid")));
    assertEquals("[127.0.0.1]", Arrays.toString((String[]) req.getAttribute("dns.result.127.0.0.1")));
    // The response chain on the matching response is expected to return 104.
    assertEquals(104, engine.handleResponse((HttpResponseFacade) req.getResponse(), true));

    req = request(container, "10.1.1.1", "http://www.example.com/abc"); // a client the criterion refuses
    assertEquals(106, engine.handleRequest(req, false)); // the DNS proxylet must run on a thread that may block
    // Passing back the 106 resumes the chain, which then ends with 103; the missing clid header
    // shows the test proxylet was skipped for this client.
    assertEquals(103, engine.resume(req, 106));
    assertNull(req.getHeader("clid"));

    req = request(container, "127.0.0.1", "http://127.0.0.1:8081/abc"); // no context takes it
    assertEquals(103, engine.handleRequest(req, true));
    assertNull(req.getHeader("clid"));
    // No context was attached to this request, so no chain ran on it.
    assertNull(req.getProxyletContext());
  }

  @Test
  public void messagesWhoseBodyIsStillComing() throws Exception {
    HttpProxyletContainer container = container("<container><context id=\"1\"><criterion><true/></criterion></context></container>",
        "<contexts><context id=\"1\"><request-chain>" + proxylet("test", TEST, null)
            + proxylet("dns", "alcatel.tess.hometop.gateways.proxylet.engine.http.GetByNameProxylet", null)
            + "</request-chain><response-chain>" + proxylet("test", TEST, null) + "</response-chain></context></contexts>");
    HttpProxyletEngine engine = (HttpProxyletEngine) container.getProxyletEngine();
    HttpRequestFacade req = request(container, "127.0.0.1", "http://127.0.0.1/a");
    assertEquals(105, engine.handleHeaders(req, false)); // the DNS proxylet blocks
    assertEquals(100, engine.resume(req, 105)); // the headers go on, the body follows
    // The last body part goes through with 100, the same code as the headers.
    assertEquals(100, engine.handleBody(req, true, false));
    HttpResponseFacade rsp = (HttpResponseFacade) req.getResponse();
    assertEquals(101, engine.handleHeaders(rsp, false)); // the test proxylet takes whole responses
    // With the whole body in, the response ends with 104, as handleResponse did in the first test.
    assertEquals(104, engine.handleBody(rsp, true, false));
  }

  @Test
  public void namedCriteriaAndCalendarSimplification() throws Exception {
    // B refers to A before A is defined, so names resolve across the whole list; the result shows
    // A expanded inline, ahead of port=80.
    Config config = new Config(new java.util.Properties(), "test");
    config.setProperty(CriterionManager.CNF_CRITERIA, "B=[A & port=80], A=[host=h*]");
    CriterionManager.init(config);
    assertEquals("[ [host=h*] & [port=80] ]", CriterionManager.getCriterion("B").toString());
    // Mixing & and | without brackets is expected to fail init with a criterion syntax error.
    config.setProperty(CriterionManager.CNF_CRITERIA, "C=[host=h & port=1 | path=/]");
    try {
      CriterionManager.init(config);
      fail();
    } catch (ConfigException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Criterion syntax error"));
    }

    // Two from-date bounds in an AND collapse to the later one, 5, since any date from 5 on is
    // also from 3.
    HttpProxyletContainer container = container(
        "<container><context id=\"1\"><criterion><and><from><date>3</date></from><from><date>5</date></from></and></criterion></context></container>",
        "<contexts><context id=\"1\"/></contexts>");
    assertEquals("[ from [date=5] ]", ((alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContext) container.getContexts().get(0)).getCriterion().toString());

    // data that no HTTP criterion can judge (not an HTTP message) does not match their AND or OR
    ProxyletData sms = new ProxyletData() {
      // Returns null for every attribute, so no HTTP criterion can find a host or port on it.
      public Object getAttribute(String name) {
        return null;
      }
    };
    assertEquals(Criterion.MATCH_NA, CriterionManager.parseCriterion("[host=h & port=1]").match(sms));
    assertEquals(Criterion.MATCH_NA, CriterionManager.parseCriterion("[host=h | port=1]").match(sms));
  }

  @Test
  public void malformedDescriptorsAreRefused() throws Exception {
    // Each row is a container and contexts pair with one defect: an unclosed element, context id
    // 0, an unknown criterion element, and a proxylet class that cannot load.
    String[][] bad = { { "<container><context id=\"1\"></container>", "<contexts/>" },
        { "<container><context id=\"0\"/></container>", "<contexts/>" },
        { "<container><context id=\"1\"><criterion><bad>x</bad></criterion></context></container>", "<contexts><context id=\"1\"/></contexts>" },
        { "<container><context id=\"1\"/></container>", "<contexts><context id=\"1\"><request-chain>" + proxylet("x", "no.Such", null) + "</request-chain></context></contexts>" } };
    // Messages line up with the rows by index, and each is matched as a substring of the
    // ConfigException message.
    String[] messages = { "XML Exception while parsing the container deployment file", "Invalid context ID: 0",
        "Invalid criterion in context 1: Criterion syntax error: unknown criterion <bad>", "Exception while loading class: no.Such" };
    for (int i = 0; i < bad.length; i++) {
      try {
        container(bad[i][0], bad[i][1]);
        // Reaching this line means the bad descriptor loaded; the expected message names the
        // failing case.
        fail(messages[i]);
      } catch (ConfigException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(messages[i]));
      }
    }
  }

  @Test
  public void shippedDescriptorsThroughTestGetAndHttpLoader() throws Exception {
    FastCacheServer db = new FastCacheServer(0);
    HttpServer origin = Origin.start();
    try {
      String base = "http://127.0.0.1:" + origin.getAddress().getPort();
      File conf = Origin.clientConfig(dir.getRoot(), "tracer.pxlet.level=7\n");
      String[] descriptors = { "-container", "src/main/resources/proxylets/container.xml", "-contexts",
          "src/main/resources/proxylets/contexts.xml" };
      // Program.run is given the database port and the TestGet class with the -conf, -url and
      // descriptor options, and returns the program's output.
      String out = Program.run(db.getPort(), null, TestGet.class, cat(new String[] { "-conf", conf.getPath(), "-url", base + "/test/a" }, descriptors));
      // The output line must show the clid header carrying both values the test proxylet adds.
      assertTrue(out, out.contains("GET /test/a type=null x-test=null clid=[066060, clid_param]"));
      assertTrue(out.contains("Parameter : name:<filter.param> - value:<filter value>\n"));
      assertTrue(out.contains("TestJSDKFilter.doFilter\n"));
      // the request proxylet, then the response proxylet
      assertEquals(3, out.split("processed by TestProxylet by J.Doe/version1.1").length);
      DbaseLib sessions = new DbaseLib(50);
      sessions.connect("127.0.0.1", db.getPort());
      assertEquals(1, sessions.list(new byte[0]).size()); // the session of the client

      out = Program.run(db.getPort(), null, TestGet.class, cat(new String[] { "-conf", conf.getPath(), "-url", base + "/other" }, descriptors));
      assertTrue(out.contains("GET /other type=null x-test=null clid=null"));

      // HttpLoader gets the same options plus -client 2, -fetches 2 and two URLs; the output must
      // show the 404 of /missing and the clid values.
      out = Program.run(db.getPort(), null, HttpLoader.class, cat(cat(new String[] { "-conf", conf.getPath() }, descriptors),
          new String[] { "-client", "2", "-fetches", "2", base + "/test/b", base + "/missing" }));
      assertTrue(out.contains("response status=404"));
      assertTrue(out.contains("clid=[066060, clid_param]"));
    } finally {
      // Runs in finally so a failed assertion does not leave the origin and database servers
      // running.
      origin.stop(0);
      db.close();
    }
  }

  @Test
  public void sessionsAreStoredThenKeptAlive() throws Exception {
    FastCacheServer db = new FastCacheServer(0);
    HttpServer origin = Origin.start();
    try {
      File conf = Origin.clientConfig(dir.getRoot(), "tracer.level=7\n");
      File container = Origin.write(dir.getRoot(), "container.xml", "<container><context id=\"1\"><criterion><true/></criterion></context></container>");
      File contexts = Origin.write(dir.getRoot(), "contexts.xml", "<contexts><context id=\"1\"><request-chain>" + SERIALIZER + "</request-chain></context></contexts>");
      String out = Program.run(db.getPort(), null, TestGet.class, "-conf", conf.getPath(), "-container", container.getPath(),
          "-contexts", contexts.getPath(), "-count", "3", "-url", "http://127.0.0.1:" + origin.getAddress().getPort() + "/s");
      // a new session is stored, then kept alive while it does not change
      assertTrue(out, out.indexOf("Kept alive session:1") > out.indexOf("Serialized session:1"));
      // The previous check also passes when only the keep-alive line appears, since indexOf
      // returns -1 for a missing line; this one requires the serialization line.
      assertTrue(out.indexOf("Serialized session:1") > 0);
    } finally {
      origin.stop(0);
      db.close();
    }
  }

  @Test
  public void theSerializerOpensAgainWhenTheProxyletsAreDeployedAgain() throws Exception {
    FastCacheServer db = TestDatabase.start();
    Config config = new Config();
    config.setProperty("c", "<container><context id=\"1\"><criterion><true/></criterion></context></container>");
    config.setProperty("x", "<contexts><context id=\"1\"><session-listener><listener-class>" + SESSION_LISTENER
        + "</listener-class></session-listener><request-chain>" + SERIALIZER + "</request-chain></context></contexts>");
    config.setProperty("system.apnHeaderName", "X-Apn"); // the system settings read without default
    config.setProperty("system.confDir", "conf");
    // initProxylets deploys the descriptors under keys c and x into the container that GWUtils
    // then hands out.
    GWUtils.initProxylets(config, "c", "x");
    GWUtils.initProxylets(config, "c", "x"); // as PxServer does when its properties change
    HttpProxyletContainer container = GWUtils.getHttpProxyletContainer();
    HttpRequestFacade req = request(container, "127.0.0.1", "http://127.0.0.1/s");
    ((HttpSessionFacade) req.getSession()).setId(7);
    req.getSession().setAttribute("a", "b");
    ((HttpProxyletEngine) container.getProxyletEngine()).handleRequest(req, true);
    DbaseLib sessions = new DbaseLib(51);
    sessions.connect("127.0.0.1", db.getPort());
    // Storing happens off this thread, so the loop polls up to 40 times at 100 ms, about 4
    // seconds, until table 51 shows a record.
    for (int i = 0; i < 40 && sessions.list(new byte[0]).isEmpty(); i++)
      Thread.sleep(100);
    assertEquals(1, sessions.list(new byte[0]).size());

    // its client leaves (the callout server closes the session so): the stored session is kept
    container.init(req.getSession(), false);
    // The attribute changes after the client leaves, then close(true) ends the session; the stored
    // copy must still be there half a second later.
    req.getSession().setAttribute("a", "c");
    ((HttpSessionFacade) req.getSession()).close(true);
    HttpMessageManager.releaseRequest(req);
    Thread.sleep(500);
    assertEquals(1, sessions.list(new byte[0]).size());
  }

  @Test
  public void aContextThatFailsToStartEndsTestGet() throws Exception {
    // no FastCache server at port 1: the session serializer cannot start
    Process p = Program.start(1, TestGet.class, "-conf", Origin.clientConfig(dir.getRoot(), "").getPath(), "-container",
        "src/main/resources/proxylets/container.xml", "-contexts", "src/main/resources/proxylets/contexts.xml", "-url", "http://127.0.0.1:1/test/a");
    // A TestGet that hangs instead of exiting on the failed context is killed after 30 seconds, so
    // the test fails rather than blocks.
    if (!p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
      p.destroyForcibly();
      fail("TestGet still runs");
    }
    assertTrue(Program.read(p.getInputStream()).contains("Cannot initialize the Dbase Serializer"));
  }

  private static String[] cat(String[] a, String[] b) {
    // copyOf pads a with nulls to the joined length, then arraycopy fills the tail from b, so [x]
    // and [y, z] give [x, y, z].
    String[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }
}
