/*
 * Drives the remaining web console tabs over HTTP with the helpers of WebConsoleTest:
 * configuration, upgrade, users, rights, alarms and the generic pages. Some results are checked
 * again through the Manage scripting calls or the log of a running instance. start seeds the same
 * database as WebConsoleTest and stores an alarm, the roles and carol before Tomcat starts; stop
 * shuts both down. Each test logs in before its first page fetch, and login replaces the cookie
 * store, so each test runs in its own session. Tests that poll use waitFor or bounded sleep loops.
 */
package com.caltarex.mgmt.servlet;

import static com.caltarex.mgmt.servlet.WebConsoleTest.act;
import static com.caltarex.mgmt.servlet.WebConsoleTest.fetch;
import static com.caltarex.mgmt.servlet.WebConsoleTest.login;
import static com.caltarex.mgmt.servlet.WebConsoleTest.port;
import static com.caltarex.mgmt.servlet.WebConsoleTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.Program;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.RightsRole;
import com.caltarex.mgmt.bos.RightsUser;
import com.caltarex.mgmt.scripting.Manage;
import com.caltarex.mgmt.servlet.rights.Codes;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The other tabs of the web console, for a user whose role holds every operation of
 * rights.Codes; an alarm raised before the console started is kept.
 */
public class WebConsoleTabsTest {

  @BeforeClass
  public static void start() throws Exception {
    // The database must be up before any store below. The alarm is stored before tomcat(), so the
    // alarms tab has to show one that was already kept.
    WebConsoleTest.database();
    new Alarm("hostT", "TestServer", "tsT", 1, 50, "raised before the console").store(new FastCache());
    RightsUser.getRightsUser("alice", new FastCache()); // a first login adds the default user and role
    // The manager role's operations are gathered from each public String[] field of Codes, read
    // with f.get(null) as a static value.
    List all = new ArrayList();
    for (Field f : Codes.class.getFields())
      if (f.getType() == String[].class)
        all.addAll(java.util.Arrays.asList((String[]) f.get(null)));
    all.add("mmsview.view"); // the MMS View tab's, which Codes doesn't name
    // alice, as made by UserAddUtil, has the role named manager; this value holds every operation
    // gathered above.
    new RightsRole("manager", (String[]) all.toArray(new String[0])).store(new FastCache());
    // carol gets only the host operations, so the rights test can show a refused tab next to an
    // allowed one.
    new RightsRole("viewer", Codes.hostoperations).store(new FastCache());
    new RightsUser("carol", "carol", new String[] { "viewer" }).store(new FastCache());
    // Tomcat starts last, after the alarm, roles and users are stored.
    WebConsoleTest.tomcat();
  }

  @AfterClass
  public static void stop() throws Exception {
    WebConsoleTest.stop();
  }

  static final String CONFIG = "/webadmin/jsp/config/input.jsp";

  @Test
  public void globalProperties() throws Exception {
    login("alice", "alice", null);
    String page = fetch(CONFIG + "?code=0&moduleName=System+Configuration", null);
    assertTrue(page.contains("<b>System Configuration</b>"));
    // The property starts at 30 in the seeded data; the POST with apply.x changes it to 45 and
    // answers with a confirmation page.
    assertTrue(fetch(CONFIG + "?code=20&moduleName=System+Configuration&propName=watcher.IdleTimer", null).contains("value=\"30\""));
    page = fetch(CONFIG, "code=26&moduleName=System+Configuration&propName=watcher.IdleTimer&propValue=45&apply.x=Apply");
    assertTrue(page.contains("class=\"confirm\""));
    page = fetch(CONFIG + "?code=23", null);
    assertTrue(page.contains("<td class=\"value\">45"));
    // Reading the property back through Manage shows that the applied value reached the database,
    // not just the page.
    assertTrue(Program.run(port, null, Manage.class, "getModuleProperty", "System Configuration", "watcher.IdleTimer").contains("45"));
    // A non-numeric value is refused: the page fetched after it holds an error instead of a value.
    fetch(CONFIG, "code=26&moduleName=System+Configuration&propName=watcher.IdleTimer&propValue=abc&apply.x=Apply");
    assertTrue(fetch(CONFIG + "?code=23", null).contains("class=\"error\""));
    fetch(CONFIG + "?code=24", null); // back to the property
    // Cancel with 50 stores nothing, so the module still lists 45.
    fetch(CONFIG, "code=26&moduleName=System+Configuration&propName=watcher.IdleTimer&propValue=50&cancel.x=Cancel");
    assertTrue(fetch(CONFIG + "?code=0&moduleName=System+Configuration", null).contains("<td class=\"value\">45"));
    assertTrue(fetch(CONFIG, "code=1&moduleName=System+Configuration").contains("<b>System Configuration</b>"));
  }

  @Test
  public void appliedPropertiesReachARunningServer() throws Exception {
    String host = java.net.InetAddress.getLocalHost().getHostName();
    Program.run(port, null, Manage.class, "addKnownHost", host);
    Program.run(port, null, Manage.class, "startHostMonitoring", host);
    // Both proxylet files point into the source tree before the instance is deployed, so pxT
    // starts with the test proxylets.
    Program.run(port, null, Manage.class, "updateModuleProperty", "Proxylet Configuration", "pxlet.container", "src/main/resources/proxylets/container.xml");
    Program.run(port, null, Manage.class, "updateModuleProperty", "Proxylet Configuration", "pxlet.contexts", "src/main/resources/proxylets/contexts.xml");
    Program.run(port, null, Manage.class, "doneWithProperties");
    File log = new File("stubs/install/var/log/pxT.log");
    // Deleting the old log keeps lines from an earlier run from ending the waits below early.
    log.delete();
    Program.run(port, null, Manage.class, "deployInstance", host, "PxServer", "pxT", "normal");
    // Each wait loop polls at most 40 times and moves on without failing; the assertions after
    // them decide the outcome.
    for (int i = 0; i < 40 && !Program.run(port, null, Manage.class, "listInstances").contains("pxT (PxServer) - stopped"); i++)
      Thread.sleep(300); // deployed on the host
    Program.run(port, null, Manage.class, "startInstance", "pxT");
    for (int i = 0; i < 40 && !WebConsoleTest.text(log.getPath()).contains("Connecting to http stack"); i++)
      Thread.sleep(250); // its init is done
    String contexts = WebConsoleTest.text("src/main/resources/proxylets/contexts.xml");
    // The copy differs from the original in one description text, so pointing pxlet.contexts at it
    // is a real change.
    Files.write(new File("target/contexts-web.xml").toPath(), contexts.replace("The test proxylets", "The test proxylets, from the web").getBytes());

    login("alice", "alice", null);
    // Applying pxlet.contexts through the web form and then posting code=1 for the module must
    // make the running pxT redeploy, which its log shows.
    fetch(CONFIG, "code=26&moduleName=Proxylet+Configuration&propName=pxlet.contexts&propValue=target%2Fcontexts-web.xml&apply.x=Apply");
    assertTrue(fetch(CONFIG + "?code=23", null).contains("<td class=\"value\">target/contexts-web.xml"));
    fetch(CONFIG, "code=1&moduleName=Proxylet+Configuration");
    for (int i = 0; i < 40 && !WebConsoleTest.text(log.getPath()).contains("Deploying the proxylets again"); i++)
      Thread.sleep(250);
    assertTrue(WebConsoleTest.text(log.getPath()).contains("Deploying the proxylets again"));
    // The instance is stopped, and the loop waits until it leaves the active list before host
    // monitoring ends.
    Program.run(port, null, Manage.class, "stopInstance", "pxT");
    for (int i = 0; i < 40 && Program.run(port, null, Manage.class, "listActiveInstances").contains("pxT (PxServer)"); i++)
      Thread.sleep(300);
    Program.run(port, null, Manage.class, "stopHostMonitoring", host);
  }

  @Test
  public void upgrade() throws Exception {
    Program.run(port, null, Manage.class, "addKnownHost", "hostU");
    Program.run(port, null, Manage.class, "deployInstance", "hostU", "TestServer", "tsU", "normal");
    String url = "/webadmin/jsp/upgrade/input.jsp";
    login("alice", "alice", null);
    // option takes 1, 3 and 5. Each round makes hostU need an upgrade again through DbaseTest,
    // applies that option and waits until nothing needs an upgrade.
    for (int option = 1; option <= 5; option += 2) {
      Program.run(port, null, DbaseTest.class, "3", "17", "/TestServer", "x");
      assertTrue(waitFor(url, "hostU <a").contains("<div class=\"host\">hostU <a"));
      act(url + "?code=" + option + "&app=TestServer&host=hostU");
      assertTrue(waitFor(url, "No application needs an upgrade").contains("No application needs an upgrade"));
    }
  }

  /**
   * True when the four CLIDs appear on the page in ascending order of position. An absent CLID has
   * index -1, which passes only in the first place.
   */
  static boolean byClid(String page) {
    int[] at = { page.indexOf("0633333331"), page.indexOf("0633333332"), page.indexOf("0633333333"), page.indexOf("0633333340") };
    return at[0] < at[1] && at[1] < at[2] && at[2] < at[3];
  }

  @Test
  public void users() throws Exception {
    String url = "/webadmin/jsp/users/input.jsp";
    login("alice", "alice", null);
    // the list shown follows the events at most once a second; the CLIDs are BASE+1 to BASE+N
    Program.run(port, null, DbaseTest.class, "1", "0633333332", "10.5.0.3", "1");
    // Each pause of over a second puts the next event into a later refresh of the list.
    Thread.sleep(1100);
    Program.run(port, null, DbaseTest.class, "1", "0633333330", "10.5.0.1", "2");
    Thread.sleep(1100);
    Program.run(port, null, DbaseTest.class, "1", "0633333339", "10.5.0.9", "1");
    // The three runs add 0633333333, then 0633333331 and 0633333332, then 0633333340: four rows,
    // so splitting on the row tag gives 5 pieces.
    String page = waitFor(url, "0633333340");
    assertEquals(5, page.split("<tr class=\"user\">").length);
    // The events came as 333, then 331 and 332, then 340, so arrival order is not CLID order,
    // while the code=2 order is.
    assertTrue(!byClid(fetch(url + "?code=7", null))); // by date
    assertTrue(byClid(fetch(url + "?code=2", null)));
    // Filtering by CLID 0633333332 leaves one row; the empty value in the next post clears the
    // filter.
    page = fetch(url, "code=12&offset=0&queryType=2&queryValue=0633333332");
    assertEquals(2, page.split("<tr class=\"user\">").length);
    fetch(url, "code=12&offset=0&queryType=2&queryValue=");
    page = fetch(url + "?code=10", null);
    // The removal link is cut from the page from its start up to the closing quote, with &amp;
    // turned back into &.
    String command = page.substring(page.indexOf("/webadmin/jsp/users/input.jsp?code=13")).split("\"")[0].replace("&amp;", "&");
    fetch(command, null);
    Thread.sleep(1100);
    Program.run(port, null, DbaseTest.class, "1", "0633333350", "10.5.0.10", "1"); // an event after the removal
    assertEquals(5, waitFor(url, "0633333351").split("<tr class=\"user\">").length); // one user less, one more

    // pages of 15 users
    Program.run(port, null, DbaseTest.class, "1", "0633333360", "10.5.1.0", "14");
    Thread.sleep(1100);
    Program.run(port, null, DbaseTest.class, "1", "0633333380", "10.5.2.0", "1");
    // Fourteen more users and then one make 19 in all. One page holds 15 rows (16 pieces) with
    // 0633333381 on it, and the other paging codes move to pages with and without it.
    assertEquals(16, waitFor(url + "?code=11", "0633333381").split("<tr class=\"user\">").length);
    assertTrue(!fetch(url + "?code=10", null).contains("0633333381"));
    assertTrue(fetch(url + "?code=9", null).contains("0633333381"));
    assertTrue(!fetch(url + "?code=8", null).contains("0633333381"));
    assertTrue(fetch(url + "?code=11", null).contains("0633333381"));

    // a burst of two users and no event after it: both are shown
    Thread.sleep(1100);
    Program.run(port, null, DbaseTest.class, "1", "0633333390", "10.5.3.0", "2");
    // The filter by address leaves one row, and waitFor expects it to be 0633333392, the later
    // user of the burst.
    fetch(url, "code=12&offset=0&queryType=3&queryValue=10.5.3.2");
    assertEquals(2, waitFor(url, "0633333392").split("<tr class=\"user\">").length);
  }

  @Test
  public void rights() throws Exception {
    login("alice", "alice", null);
    assertTrue(fetch("/webadmin/jsp/rights/input.jsp", null).contains("Rights of alice."));
    // Logging in again replaces the cookie store, so the next pages belong to carol, whose role
    // only allows the host operations.
    login("carol", "carol", null);
    assertTrue(fetch("/webadmin/jsp/rights/input.jsp", null).contains("You have no rights for this operation."));
    assertTrue(fetch("/webadmin/jsp/hosts/input.jsp", null).contains("<b>Application Control</b>"));
  }

  @Test
  public void alarms() throws Exception {
    String url = "/webadmin/jsp/alarms/input.jsp";
    login("alice", "alice", null);
    assertTrue(fetch(url, null).contains("raised before the console"));
    FastCache fc = new FastCache();
    new Alarm("hostV", "TestServer", "tsV", 1, 50, "first failure").store(fc);
    new Alarm("hostV", "TestServer", "tsV", 1, 50, "second failure").store(fc);
    String page = waitFor(url, "second failure");
    assertTrue(page.contains("first failure"));
    // the newest one's Delete, confirmed after a third alarm came in
    String delete = page.substring(page.indexOf("second failure")).split("href=\"")[1].split("\"")[0];
    // Deleting first asks for confirmation. The third alarm arrives before the answer, and the
    // answer fetched with code 4 then removes only the second alarm.
    assertTrue(fetch(delete.replace("&amp;", "&"), null).contains("class=\"confirm\""));
    new Alarm("hostV", "TestServer", "tsV", 1, 50, "third failure").store(fc);
    waitFor(url, "third failure");
    fetch(url + "?code=4", null);
    page = fetch(url, null);
    assertTrue(!page.contains("second failure") && page.contains("first failure") && page.contains("third failure"));
    // The action for hostT, confirmed through act, clears the alarm stored in start.
    act(url + "?code=1&host=hostT");
    assertTrue(!fetch(url, null).contains("raised before the console"));
  }

  @Test
  public void genericTabs() throws Exception {
    login("alice", "alice", null);
    String url = "/webadmin/jsp/generic/input.jsp?code=";
    // Each code of the generic page shows its own tab; the one for code 20 names the logged-in
    // user.
    assertTrue(fetch(url + "10", null).contains("<h2>Operation log</h2>"));
    assertTrue(fetch(url + "20", null).contains("for alice."));
    assertTrue(fetch(url + "30", null).contains("<h2>MMS query</h2>"));
  }
}
