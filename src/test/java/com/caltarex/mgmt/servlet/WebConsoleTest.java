package com.caltarex.mgmt.servlet;

import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.server.FastCacheServer;
import com.caltarex.mgmt.bos.RightsUser;
import com.caltarex.mgmt.scripting.Manage;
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

  static final String SITE = "http://127.0.0.1:8080/webadmin";
  static FastCacheServer db;
  static int port;

  @BeforeClass
  public static void start() throws Exception {
    port = new Config("dbCache.properties").getInt("dbCache.port");
    db = new FastCacheServer(port);
    db.load("fastcache-seed.txt");
    System.setProperty("dbCache.host", "127.0.0.1");
    System.setProperty("dbCache.port", String.valueOf(port));
    Program.run(port, null, UserAddUtil.class, "alice");
    System.setProperty("catalina.home", "tomcat");
    System.setProperty("catalina.base", "tomcat");
    new Thread() {
      public void run() {
        Bootstrap.main(new String[] { "start" });
      }
    }.start();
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
    Bootstrap.main(new String[] { "stop" });
    db.close();
  }

  static String fetch(String url, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("/") ? "http://127.0.0.1:8080" + url : url).openConnection();
    if (form != null) {
      c.setDoOutput(true);
      OutputStream out = c.getOutputStream();
      out.write(form.getBytes("UTF-8"));
      out.close();
    }
    InputStream in = (c.getResponseCode() < 400) ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; in != null && (n = in.read(buf)) > 0;)
      page.write(buf, 0, n);
    return page.toString("UTF-8");
  }

  static String value(String page, String name) {
    Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Logs in through the login page (the check code as shown, unless one is given); returns the
   * page that follows.
   */
  static String login(String name, String password, String code) throws Exception {
    CookieHandler.setDefault(new CookieManager());
    String page = fetch(SITE + "/mgmt", null);
    Matcher shown = Pattern.compile("id=\"checkcode\">([0-9]+)<").matcher(page);
    assertTrue(shown.find());
    page = fetch(SITE + "/login/submit.jsp", "name=" + name + "&password=" + password + "&code=" + ((code != null) ? code : shown.group(1))
        + "&key=" + value(page, "key"));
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
    bob.setLock(true);
    bob.storeNoMd5Pwd(fc);
    assertTrue(login("bob", "bob", null).contains("Login refused"));
    assertTrue(login("alice", "alice", null).contains("Choose a tab."));
  }

  static final String HOSTS = "/webadmin/jsp/hosts/input.jsp";

  /** Runs the action, answering Yes when a confirmation is asked. */
  static String act(String url) throws Exception {
    String page = fetch(url, null);
    Matcher yes = Pattern.compile("<a href=\"([^\"]*)\">Yes</a>").matcher(page);
    return (page.contains("class=\"confirm\"") && yes.find()) ? fetch(yes.group(1).replace("&amp;", "&"), null) : page;
  }

  /** Fetches the page until it holds the text. */
  static String waitFor(String url, String text) throws Exception {
    String page = fetch(url, null);
    for (int i = 0; i < 50 && !page.contains(text); i++) {
      Thread.sleep(300);
      page = fetch(url, null);
    }
    return page;
  }

  @Test
  public void applicationControl() throws Exception {
    String host = InetAddress.getLocalHost().getHostName();
    Program.run(port, null, Manage.class, "addKnownHost", host);
    Program.run(port, null, Manage.class, "deployInstance", host, "TestServer", "tsW", "normal");
    login("alice", "alice", null);
    String page = fetch(HOSTS, null);
    assertTrue(page.contains("<b>Application Control</b>"));
    assertTrue(page.contains("<td class=\"host\">" + host + "</td>\n<td>inactive"));
    act(HOSTS + "?code=10&host=" + host);
    assertTrue(waitFor(HOSTS, "<td>active").contains("<td class=\"host\">" + host + "</td>\n<td>active"));

    // an instance of the host: started, its counters, an option command, its log, a restart
    String tsW = HOSTS + "?host=" + host + "&instance=tsW&code=";
    new File("stubs/install/var/log/tsW.log").delete();
    act(tsW + "31");
    page = waitFor(tsW + "30", "class=\"counter\">");
    assertTrue(page.contains("<h3>tsW (TestServer) on " + host + "</h3>"));
    act(tsW + "35&info=1");
    assertTrue(waitFor(tsW + "30", "tsW.log</a>").contains("download?ip=" + host + "&amp;instance=tsW&amp;file=tsW.log\">tsW.log</a>"));
    for (int i = 0; i < 50 && !fetch("/webadmin/download?ip=" + host + "&instance=tsW&file=tsW.log", null).contains("Flushing logs to disk"); i++)
      Thread.sleep(300);
    assertTrue(fetch("/webadmin/download?ip=" + host + "&instance=tsW&file=tsW.log", null).contains("Flushing logs to disk"));
    act(tsW + "33");
    for (int i = 0; i < 50 && text("stubs/install/var/log/tsW.log").split("my server is starting").length < 3; i++)
      Thread.sleep(300);
    assertTrue(waitFor(tsW + "30", "running").contains("running"));
    act(tsW + "34");
    assertTrue(waitFor(tsW + "30", "stopped").contains("<p class=\"state\">stopped</p>"));

    act(HOSTS + "?code=11&host=" + host);
    assertTrue(waitFor(HOSTS, "<td>inactive").contains("<td>inactive"));
  }

  static String text(String file) throws Exception {
    return new File(file).exists() ? new String(java.nio.file.Files.readAllBytes(new File(file).toPath())) : "";
  }
}
