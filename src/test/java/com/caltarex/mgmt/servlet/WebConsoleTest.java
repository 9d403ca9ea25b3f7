/*
 * Starts a seeded FastCacheServer and the Tomcat under tomcat/, then uses the web console over
 * HTTP as a browser would. Cookies are kept in the default CookieHandler, which login resets. The
 * static helpers fetch, login, act and waitFor are shared with WebConsoleTabsTest, which also
 * reuses database, tomcat and stop. The tests cover login refusals, the tab language, application
 * control of a deployed instance and the Deployment tab, often checking the outcome again through
 * Manage or log files. Actions that ask for confirmation go through act, which answers Yes.
 */
package com.caltarex.mgmt.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.server.FastCacheServer;
import com.caltarex.mgmt.bos.RightsRole;
import com.caltarex.mgmt.bos.RightsUser;
import com.caltarex.mgmt.scripting.Manage;
import com.caltarex.mgmt.servlet.rights.Codes;
import com.caltarex.utils.UserAddUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.startup.Bootstrap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web console in the Tomcat of tomcat/conf/server.xml, as a browser uses it: the login page
 * with its check code, then the tabs. The host monitor stand-in finds the database with
 * dbCache.properties, where this test starts it.
 */
public class WebConsoleTest {

  /**
   * Base address of the console; fetch sends paths starting with "/" to the same host and port.
   */
  static final String SITE = "http://127.0.0.1:8080/webadmin";
  /**
   * Kept so that stop can close it.
   */
  static FastCacheServer db;
  /**
   * Read from dbCache.properties and passed to each Program.run call.
   */
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    database();
    tomcat();
  }

  /** The seeded database, where dbCache.properties points, and a user made by UserAddUtil. */
  static void database() throws Exception {
    // The server listens on the port the configuration names, and the system properties set next
    // point at the same host and port.
    port = new Config("dbCache.properties").getInt("dbCache.port");
    db = new FastCacheServer(port);
    db.load("fastcache-seed.txt");
    System.setProperty("dbCache.host", "127.0.0.1");
    System.setProperty("dbCache.port", String.valueOf(port));
    // UserAddUtil makes alice with password alice and the role manager, as DatabaseToolsTest
    // checks.
    Program.run(port, null, UserAddUtil.class, "alice");
  }

  static void tomcat() throws Exception {
    // Bootstrap.main runs on its own thread so this method can poll for the server.
    System.setProperty("catalina.home", "tomcat");
    System.setProperty("catalina.base", "tomcat");
    new Thread() {
      public void run() {
        Bootstrap.main(new String[] { "start" });
      }
    }.start();
    // Polls the login error page up to 100 times, 200 ms apart, about 20 seconds. If Tomcat never
    // answers, the method returns anyway and the first fetch of a test fails.
    for (int i = 0; i < 100; i++) {
      try {
        new URL(SITE + "/login/error.jsp").openStream().close();
        return;
      } catch (Exception e) {
        Thread.sleep(200);
      }
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    // Tomcat is stopped before the database it uses.
    Bootstrap.main(new String[] { "stop" });
    db.close();
  }

  /**
   * Sends a GET, or a POST when form is given, since setDoOutput switches HttpURLConnection to
   * POST; cookies come from the default CookieHandler set by login.
   */
  static String fetch(String url, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? "http://127.0.0.1:8080" + url : url).openConnection();
    if (form != null) {
      c.setDoOutput(true);
      OutputStream out = c.getOutputStream();
      out.write(form.getBytes("UTF-8"));
      out.close();
    }
    // Pages with status 400 or more are still returned, read from the error stream; when that
    // stream is null the result is "".
    InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; in != null && (n = in.read(buf)) > 0;)
      page.write(buf, 0, n);
    return page.toString("UTF-8");
  }

  /**
   * Returns the value attribute that directly follows name="…" in the page, or null; name goes
   * into the regex unquoted.
   */
  static String value(String page, String name) {
    Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Logs in through the login page (the check code as shown, unless one is given); returns the
   * page that follows.
   */
  static String login(String name, String password, String code) throws Exception {
    return login(name, password, code, "en");
  }

  static String login(String name, String password, String code, String language) throws Exception {
    // A new CookieManager drops the previous session, so each login starts clean and the fetches
    // after it share its session.
    CookieHandler.setDefault(new CookieManager());
    String page = fetch(SITE + "/mgmt", null);
    // The login page shows a numeric check code; the test fails here if it is missing.
    Matcher shown = Pattern.compile("id=\"checkcode\">([0-9]+)<").matcher(page);
    assertTrue(shown.find());
    // The check code shown is sent unless code is given, as "0" is in loginRefusals to force a
    // wrong one; key comes from the login page.
    page = fetch(SITE + "/login/submit.jsp", "name=" + name + "&password=" + password + "&code=" + ((code != null) ? code : shown.group(1))
        + "&key=" + value(page, "key") + "&language=" + language);
    // submit.jsp answers with hidden j_username and j_password fields. Posting them to
    // j_security_check completes the container login, and its answer is the first page after
    // login.
    return fetch(SITE + "/j_security_check", "j_username=" + URLEncoder.encode(value(page, "j_username"), "UTF-8") + "&j_password="
        + value(page, "j_password"));
  }

  @Test
  public void loginRefusals() throws Exception {
    assertTrue(login("alice", "wrong", null).contains("Login refused"));
    assertTrue(login("alice", "alice", "0").contains("Login refused"));
    Program.run(port, null, UserAddUtil.class, "bob");
    FastCache fc = new FastCache();
    RightsUser bob = RightsUser.getRightsUser("bob", fc);
    // bob is locked and stored, so his right password is still refused.
    bob.setLock(true);
    bob.storeNoMd5Pwd(fc);
    assertTrue(login("bob", "bob", null).contains("Login refused"));
    // alice still gets in after the refusals above.
    assertTrue(login("alice", "alice", null).contains("Choose a tab."));
  }

  @Test
  public void tabsInTheLanguageOfTheLogin() throws Exception {
    String page = login("alice", "alice", null, "zh"); // the first page after the login is in the language chosen
    // The heading and tab name are checked as Unicode escapes in the chosen language; the hosts
    // tab stays in that language for the session.
    assertTrue(page.contains("<h2>\u4ee3\u7406\u5e73\u53f0\u7ba1\u7406</h2>"));
    assertTrue(page.contains(">\u5e94\u7528\u63a7\u5236</a>"));
    assertTrue(fetch("/webadmin/jsp/hosts/input.jsp", null).contains("<b>\u5e94\u7528\u63a7\u5236</b>"));
    // Logging in again with the default language gives English tabs.
    page = login("alice", "alice", null);
    assertTrue(page.contains(">Application Control</a>"));
    // Splitting on the tab text gives 2 pieces when it appears once.
    assertEquals(2, page.split(">Users</a>").length); // one Users tab
  }

  static final String HOSTS = "/webadmin/jsp/hosts/input.jsp";

  /** Runs the action, answering Yes when a confirmation is asked. */
  static String act(String url) throws Exception {
    String page = fetch(url, null);
    Matcher yes = Pattern.compile("<a href=\"([^\"]*)\">Yes</a>").matcher(page);
    // The Yes link is followed only when the page is a confirmation that holds one; its &amp; are
    // turned back into & before fetching.
    return (page.contains("class=\"confirm\"") && yes.find()) ? fetch(yes.group(1).replace("&amp;", "&"), null) : page;
  }

  /** Fetches the page until it holds the text. */
  static String waitFor(String url, String text) throws Exception {
    String page = fetch(url, null);
    // Fetches at most 51 times, 300 ms apart. It returns the last page even without the text, so
    // callers assert on it.
    for (int i = 0; i < 50 && !page.contains(text); i++) {
      Thread.sleep(300);
      page = fetch(url, null);
    }
    return page;
  }

  @Test
  public void applicationControl() throws Exception {
    // Instance logs are read from stubs/install/var/log, so the host used is this machine's name.
    String host = InetAddress.getLocalHost().getHostName();
    Program.run(port, null, Manage.class, "addKnownHost", host);
    Program.run(port, null, Manage.class, "deployInstance", host, "TestServer", "tsW", "normal");
    login("alice", "alice", null);
    String page = fetch(HOSTS, null);
    assertTrue(page.contains("<b>Application Control</b>"));
    // A newly known host is listed as inactive until the action with code 10 is confirmed.
    assertTrue(page.contains("<td class=\"host\">" + host + "</td>\n<td>inactive"));
    act(HOSTS + "?code=10&host=" + host);
    assertTrue(waitFor(HOSTS, "<td>active").contains("<td class=\"host\">" + host + "</td>\n<td>active"));

    // an instance of the host: started, its counters, an option command, its log, a restart
    String tsW = HOSTS + "?host=" + host + "&instance=tsW&code=";
    // Removing the log first lets the restart check count only this run's start lines.
    new File("stubs/install/var/log/tsW.log").delete();
    act(tsW + "31");
    page = waitFor(tsW + "30", "class=\"counter\">");
    assertTrue(page.contains("<h3>tsW (TestServer) on " + host + "</h3>"));
    // Fetching the action without act only shows its confirmation text; act then answers Yes.
    assertTrue(fetch(tsW + "35&info=1", null).contains("This will write the buffered logs to disk")); // its confirm
    act(tsW + "35&info=1");
    // The page links the log for download once it exists; the loop after it waits for the flush to
    // show in the file.
    assertTrue(waitFor(tsW + "30", "tsW.log</a>").contains("download?ip=" + host + "&amp;instance=tsW&amp;file=tsW.log\">tsW.log</a>"));
    for (int i = 0; i < 50 && !fetch("/webadmin/download?ip=" + host + "&instance=tsW&file=tsW.log", null).contains("Flushing logs to disk"); i++)
      Thread.sleep(300);
    assertTrue(fetch("/webadmin/download?ip=" + host + "&instance=tsW&file=tsW.log", null).contains("Flushing logs to disk"));
    act(tsW + "33");
    // Splitting on the start line gives 3 pieces once the line appears twice: the first start and
    // the restart.
    for (int i = 0; i < 50 && text("stubs/install/var/log/tsW.log").split("my server is starting").length < 3; i++)
      Thread.sleep(300);
    assertTrue(waitFor(tsW + "30", "running").contains("running"));
    act(tsW + "34");
    assertTrue(waitFor(tsW + "30", "stopped").contains("<p class=\"state\">stopped</p>"));

    // a parameter holding a script comes back encoded by the filter
    page = fetch(HOSTS + "?code=30&host=" + host + "&instance=" + URLEncoder.encode("<script>alert(1)</script>", "UTF-8"), null);
    // The instance parameter comes back percent-encoded inside the message, not as markup.
    assertTrue(page.contains("/%3Cscript%3Ealert%281%29%3C%2Fscript%3E) is not active anymore"));

    // The host is set inactive again before the test ends.
    act(HOSTS + "?code=11&host=" + host);
    assertTrue(waitFor(HOSTS, "<td>inactive").contains("<td>inactive"));
  }

  static final String DEPLOY = "/webadmin/jsp/instances/input.jsp";

  /** Sends a property form of the Deployment tab, its Apply answered Yes. */
  static String property(String instance, String name, String... values) throws Exception {
    // Each value becomes its own URL-encoded propValue field, so list and table properties send
    // several.
    String form = "instName=" + instance + "&propName=" + name + "&apply.x=Apply";
    for (int i = 0; i < values.length; i++)
      form += "&propValue=" + URLEncoder.encode(values[i], "UTF-8");
    // The editor page is fetched first, in the same session, before the form is posted.
    fetch(DEPLOY + "?code=20&instName=" + instance + "&propName=" + name, null); // its editor
    String page = fetch(DEPLOY, form);
    // A confirmation is answered through act on code 23; otherwise the page is returned as is,
    // like the refusal for test.count.
    return page.contains("class=\"confirm\"") ? act(DEPLOY + "?code=23") : page;
  }

  @Test
  public void deployment() throws Exception {
    // the role of the users made by UserAddUtil, given the Deployment operations by its administrator
    String[] host = Codes.hostoperations, instance = Codes.instanceoperations;
    // The manager role gets the host operations followed by the instance ones, joined with two
    // arraycopy calls.
    String[] operations = new String[host.length + instance.length];
    System.arraycopy(host, 0, operations, 0, host.length);
    System.arraycopy(instance, 0, operations, host.length, instance.length);
    // alice, made by UserAddUtil, has this role, so her next login sees the Deployment tab.
    new RightsRole("manager", operations).store(new FastCache());
    Program.run(port, null, Manage.class, "addKnownHost", "hostD");
    Program.run(port, null, Manage.class, "addKnownHost", "hostE");
    login("alice", "alice", null);
    assertTrue(fetch(DEPLOY, null).contains("<b>Deployment</b>"));
    assertTrue(fetch(DEPLOY + "?code=1&hostName=hostD", null).contains("<option>TestServer</option>"));

    // The create form is followed by act on code 11 to confirm it.
    fetch(DEPLOY, "hostName=hostD&appName=TestServer&instName=tsX&crdone.x=Create");
    act(DEPLOY + "?code=11");
    assertTrue(waitFor(DEPLOY, "tsX (TestServer)").contains("instName=tsX\">tsX (TestServer)</a>"));
    // The update form renames tsX to tsY and moves it to hostE; Manage then lists tsY.
    fetch(DEPLOY, "instName=tsX&hostName=hostD&newInstName=tsY&newHostName=hostE&updone.x=Done");
    act(DEPLOY + "?code=13");
    assertTrue(Program.run(port, null, Manage.class, "listInstances").contains("tsY (TestServer)"));

    // a private property of each type, a refused value, the defaults
    String page = fetch(DEPLOY + "?code=2&instName=tsY", null);
    assertTrue(page.contains("propName=test.mode\">Mode</a>"));
    assertTrue(fetch(DEPLOY + "?code=20&instName=tsY&propName=test.table", null).contains("name=\"propValue\" value=\"b\""));
    property("tsY", "test.message", "hi there");
    property("tsY", "test.mode", "slow");
    property("tsY", "test.features", "b", "c");
    property("tsY", "test.order", "third", "first", "second");
    property("tsY", "test.script", "echo bye");
    property("tsY", "test.table", "x", "9", "y", "8");
    // A count of 101 is refused with an error text instead of a confirmation.
    assertTrue(property("tsY", "test.count", "101").contains("Unable to update property value"));
    page = fetch(DEPLOY + "?code=2&instName=tsY", null);
    // Multi-valued properties are shown joined with spaces, such as "b c" for the two features.
    for (String v : new String[] { "hi there", "slow", "b c", "third first second", "echo bye", "x", "10" })
      assertTrue(v, page.contains("<td class=\"value\">" + v));
    // its values become the defaults of the new instances
    fetch(DEPLOY, "instName=tsY&default.x=Default");
    Program.run(port, null, Manage.class, "deployInstance", "hostD", "TestServer", "tsZ", "normal");
    // tsZ, deployed after Default, starts with the message and mode of tsY.
    assertTrue(waitFor(DEPLOY + "?code=2&instName=tsZ", "<td class=\"value\">hi there").contains("<td class=\"value\">slow"));

    // a group: created with the instances of an application, a property applied to the group
    assertTrue(fetch("/webadmin/mgmt?ajaxaction=InstanceByApp&appName=TestServer", null).contains("value=\"tsZ\""));
    // checkGroupName answers no before g1 exists and yes after it is created.
    assertTrue(fetch("/webadmin/mgmt?ajaxaction=checkGroupName&groupName=g1", null).contains("no"));
    assertTrue(fetch(DEPLOY + "?code=32&groupName=g1", null).contains("<option>TestServer</option>"));
    page = fetch(DEPLOY, "code=33&groupName=g1&selectins=" + URLEncoder.encode("tsY&selectins=tsZ", "UTF-8"));
    assertTrue(page.contains("<td class=\"group\"><a href=\"/webadmin/jsp/instances/input.jsp?code=36&amp;groupName=g1\">g1</a></td><td>tsY tsZ"));
    assertTrue(fetch("/webadmin/mgmt?ajaxaction=checkGroupName&groupName=g1", null).contains("yes"));
    // the editor's "Apply to the group" sends its form with code 28
    assertTrue(fetch(DEPLOY + "?code=20&instName=tsY&propName=test.mode", null).contains("onclick=\"this.form.code.value = '28'\""));
    // The group form is confirmed through act on code 29, after which tsZ in g1 also has mode
    // fast.
    fetch(DEPLOY, "code=28&instName=tsY&propName=test.mode&propValue=fast");
    act(DEPLOY + "?code=29");
    assertTrue(fetch(DEPLOY + "?code=2&instName=tsZ", null).contains("<td class=\"value\">fast"));
    assertTrue(fetch("/webadmin/mgmt?ajaxaction=GroupInstancesByInstance&moduleName=TestServer&instName=tsY&propName=test.mode", null).contains("tsZ"));
    // Fetching code 37 for g1 drops its link from the page.
    assertTrue(!fetch(DEPLOY + "?code=37&groupName=g1", null).contains("g1</a>"));

    // tsY is destroyed through the form and the confirmation; Manage then no longer lists it.
    fetch(DEPLOY, "instName=tsY&remove.x=Destroy");
    act(DEPLOY + "?code=15");
    assertTrue(!Program.run(port, null, Manage.class, "listInstances").contains("tsY (TestServer)"));
  }

  static String text(String file) throws Exception {
    // A missing file reads as "", so the log waits keep polling until it is written.
    return new File(file).exists() ? new String(java.nio.file.Files.readAllBytes(new File(file).toPath())) : "";
  }
}
