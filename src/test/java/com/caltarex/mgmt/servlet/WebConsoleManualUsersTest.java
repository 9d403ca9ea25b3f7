package com.caltarex.mgmt.servlet;

import static com.caltarex.mgmt.servlet.WebConsoleTest.fetch;
import static com.caltarex.mgmt.servlet.WebConsoleTest.login;
import static com.caltarex.mgmt.servlet.WebConsoleTest.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.Program;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.RightsRole;
import com.caltarex.mgmt.bos.RightsUser;
import com.caltarex.mgmt.scripting.SysUsers;
import com.caltarex.mgmt.servlet.rights.Codes;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Users tab of a site that runs its manual variant (ManualHandler in row 8 of table 6, instead
 * of the live users.Handler): a snapshot of table 27, taken again on a resync.
 */
public class WebConsoleManualUsersTest {

  @BeforeClass
  public static void start() throws Exception {
    WebConsoleTest.database();
    FastCache fc = new FastCache();
    // the seed of README's manual variant: its row 8 holds ManualHandler
    File seed = new File("target/manual-seed.txt");
    Files.write(seed.toPath(), new String(Files.readAllBytes(new File("src/main/resources/fastcache-seed.txt").toPath()))
        .replace("servlet.users.Handler", "servlet.users.manual.ManualHandler").getBytes());
    WebConsoleTest.db.load(seed.getPath());
    RightsUser.getRightsUser("alice", fc); // a first login adds the default user and role
    new RightsRole("manager", Codes.useroperations).store(fc);
    Program.run(port, null, DbaseTest.class, "1", "0644444400", "10.6.0.0", "20");
    WebConsoleTest.tomcat();
  }

  @AfterClass
  public static void stop() throws Exception {
    WebConsoleTest.stop();
  }

  static int rows(String page) {
    return page.split("<tr class=\"user\">").length - 1;
  }

  @Test
  public void snapshotPagesQueriesAndCommands() throws Exception {
    String url = "/webadmin/jsp/users/input.jsp";
    login("alice", "alice", null);
    String page = fetch(url, null); // the snapshot of the start
    assertTrue(page.contains("<p class=\"stats\">20 users at "));
    assertEquals(15, rows(page));
    assertEquals(5, rows(fetch(url + "?order=2&offset=0&code=9", null)));
    assertEquals(5, rows(fetch(url + "?order=2&offset=0&code=11", null)));
    page = fetch(url + "?order=2&offset=15&code=10", null);
    assertTrue(page.indexOf("<td>0644444401</td>") < page.indexOf("<td>0644444402</td>"));
    page = fetch(url + "?order=3&offset=0", null); // by IP address, as text
    assertTrue(page.indexOf("<td>10.6.0.10</td>") < page.indexOf("<td>10.6.0.2</td>"));
    assertEquals(1, rows(fetch(url, "order=2&queryType=2&queryValue=0644444407")));
    assertEquals(1, rows(fetch(url, "order=2&queryType=3&queryValue=10.6.0.7")));

    // a command on a user: it leaves the table, and the list, at once
    page = fetch(url, "order=2&queryType=3&queryValue=10.6.0.7");
    String command = page.substring(page.indexOf("/webadmin/jsp/users/input.jsp?order=2&amp;offset=0&amp;queryType=3&amp;queryValue=10.6.0.7&amp;code=13"))
        .split("\"")[0].replace("&amp;", "&");
    assertEquals(0, rows(fetch(command, null)));
    assertTrue(!Program.run(port, null, SysUsers.class, "listActiveUsers").contains("10.6.0.7\n"));
    Thread.sleep(5100); // a resync at most every 5 s
    page = fetch(url + "?code=14", null);
    assertTrue(page.contains("<p class=\"stats\">19 users at ") && page.contains("<span class=\"sync\">ok</span>"));
  }
}
