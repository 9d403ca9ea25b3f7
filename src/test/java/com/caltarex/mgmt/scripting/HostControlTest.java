package com.caltarex.mgmt.scripting;

import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.server.FastCacheServer;

import java.net.InetAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host monitor is started through the ssh stand-in with the environment of a remote login: it
 * finds the database with the settings of dbCache.properties, where this test starts it.
 */
public class HostControlTest {

  private static FastCacheServer db;
  private static int port;
  private static String host;

  @BeforeClass
  public static void seededDatabase() throws Exception {
    port = new Config("dbCache.properties").getInt("dbCache.port");
    db = new FastCacheServer(port);
    db.load("fastcache-seed.txt");
    host = InetAddress.getLocalHost().getHostName();
  }

  @AfterClass
  public static void stop() throws Exception {
    db.close();
  }

  static String manage(String... args) throws Exception {
    return Program.run(port, null, Manage.class, args);
  }

  static String waitFor(String text, String... args) throws Exception {
    String out = "";
    for (int i = 0; i < 20 && !out.contains(text); i++) {
      Thread.sleep(300);
      out = manage(args);
    }
    return out;
  }

  @Test
  public void monitoringDeploymentUpgradeAndKill() throws Exception {
    manage("addKnownHost", host);
    assertTrue(manage("startHostMonitoring", host).contains("Command successfully completed for host " + host));
    assertTrue(waitFor("Active hosts:\n   " + host + "\n", "listActiveHosts").contains("   " + host + "\n"));
    assertTrue(manage("startHostMonitoring", host).contains("Unable to process request"));
    manage("deployInstance", host, "TestServer", "tsD", "normal");
    assertTrue(waitFor("tsD (TestServer) - stopped", "listInstances").contains("tsD (TestServer) - stopped"));

    Program.run(port, null, DbaseTest.class, "3", "17", "/TestServer", "x");
    assertTrue(manage("listUpgrades").contains("'TestServer' needs an upgrade on: " + host));
    assertTrue(manage("upgradeAppOnHost", "TestServer", host).contains("Upgrade triggered for application 'TestServer' on " + host));
    assertTrue(waitFor("tsD (TestServer) - stopped", "listInstances").contains("tsD (TestServer) - stopped"));

    assertTrue(manage("restartHostMonitoring", host).contains("Command successfully completed"));
    assertTrue(waitFor("Active hosts:", "listActiveHosts").contains("   " + host + "\n"));
    manage("stopHostMonitoring", host);
    assertTrue(waitFor("No hosts are currently active", "listActiveHosts").contains("No hosts are currently active"));
  }

  @Test
  public void killedUsersLeave() throws Exception {
    Program.run(port, null, DbaseTest.class, "1", "0622222220", "10.4.0.254", "2");
    assertTrue(Program.run(port, null, SysUsers.class, "killByIp", "10.4.0.255").contains("Disconnecting user:\n    CLID:             0622222221"));
    assertTrue(Program.run(port, null, SysUsers.class, "killByClid", "0622222222").contains("IP Address:       10.4.1.0"));
    assertTrue(Program.run(port, null, SysUsers.class, "listActiveUsers").contains("No users connected at this time"));
  }
}
