/*
 * Runs the host monitor end to end against one database that the class setup starts on the port
 * from dbCache.properties, seeded from fastcache-seed.txt, with this machine's host name as the
 * monitored host. Tests drive the Manage, SysUsers, SystemInstanceUtil and DbaseTest programs
 * through Program.run and check their printed output or the log files under stubs/install/var/log.
 * Results come after a command returns, so waitFor reruns a listing and waitForLog rereads a log
 * until the expected text appears. Each test that starts monitoring stops it at its end.
 */
package com.caltarex.mgmt.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.Program;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.server.FastCacheServer;

import com.caltarex.utils.SystemInstanceUtil;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host monitor is started through the ssh stand-in with the environment of a remote login: it
 * finds the database with the settings of dbCache.properties, where this test starts it.
 */
public class HostControlTest {

  /**
   * These fields are shared by all tests of the class, so known hosts, instances and module
   * properties set by one test remain for the next.
   */
  private static FastCacheServer db;
  private static int port;
  private static String host;

  @BeforeClass
  public static void seededDatabase() throws Exception {
    port = new Config("dbCache.properties").getInt("dbCache.port");
    db = new FastCacheServer(port);
    db.load("fastcache-seed.txt");
    // The local host's name is used, so the monitor is started on this machine and the log name
    // monitor-<host>.log matches.
    host = InetAddress.getLocalHost().getHostName();
  }

  @AfterClass
  public static void stop() throws Exception {
    db.close();
  }

  /**
   * Runs Manage with these arguments on the shared database, with no standard input, and returns
   * what it printed.
   */
  static String manage(String... args) throws Exception {
    return Program.run(port, null, Manage.class, args);
  }

  /**
   * The loop sleeps 300 ms before each run and reruns Manage until the output contains the text,
   * at most 40 runs, about 12 s plus run time. It returns the last output, so a timeout shows up
   * as a failed assert in the caller rather than an exception.
   */
  static String waitFor(String text, String... args) throws Exception {
    String out = "";
    for (int i = 0; i < 40 && !out.contains(text); i++) {
      Thread.sleep(300);
      out = manage(args);
    }
    return out;
  }

  @Test
  public void monitoringDeploymentUpgradeAndKill() throws Exception {
    // The output of addKnownHost is not checked here, unlike the start of monitoring that follows.
    manage("addKnownHost", host);
    assertTrue(manage("startHostMonitoring", host).contains("Command successfully completed for host " + host));
    assertTrue(waitFor("Active hosts:\n   " + host + "\n", "listActiveHosts").contains("   " + host + "\n"));
    // A second start of monitoring on a host that is already monitored must be refused.
    assertTrue(manage("startHostMonitoring", host).contains("Unable to process request"));
    manage("deployInstance", host, "TestServer", "tsD", "normal");
    assertTrue(waitFor("tsD (TestServer) - stopped", "listInstances").contains("tsD (TestServer) - stopped"));

    // The arguments name table 17, key /TestServer and value x, the same entry the console test
    // updates to request an upgrade.
    Program.run(port, null, DbaseTest.class, "3", "17", "/TestServer", "x");
    assertTrue(manage("listUpgrades").contains("'TestServer' needs an upgrade on: " + host));
    File log = new File("stubs/install/var/log/operation.log");
    // The log length is taken before the upgrade, so only the text that the upgrade appends is
    // searched below.
    int logged = text(log).length();
    assertTrue(manage("upgradeAppOnHost", "TestServer", host).contains("Upgrade triggered for application 'TestServer' on " + host));
    assertTrue(text(log).substring(logged).contains(" instance tsD of TestServer on " + host + ": upgraded\n"));
    // After the upgrade, the instance is listed as stopped again.
    assertTrue(waitFor("tsD (TestServer) - stopped", "listInstances").contains("tsD (TestServer) - stopped"));

    assertTrue(manage("restartHostMonitoring", host).contains("Command successfully completed"));
    assertTrue(waitFor("Active hosts:", "listActiveHosts").contains("   " + host + "\n"));
    manage("stopHostMonitoring", host);
    assertTrue(waitFor("No hosts are currently active", "listActiveHosts").contains("No hosts are currently active"));
  }

  @Test
  public void instancesStartReportAndStop() throws Exception {
    manage("addKnownHost", host);
    manage("startHostMonitoring", host);
    waitFor("Active hosts:", "listActiveHosts");
    File log = new File("stubs/install/var/log/tsI.log");
    log.delete();
    manage("deployInstance", host, "TestServer", "tsI", "normal");
    waitFor("tsI (TestServer) - stopped", "listInstances");
    assertTrue(manage("startInstance", "tsI").contains("Startup requested for instance 'tsI'"));
    assertTrue(waitFor("tsI (TestServer)", "listActiveInstances").contains("   tsI (TestServer)\n"));
    // Instance information is polled until it shows "Hello count: 2", and the version line is then
    // checked in that same output.
    assertTrue(waitFor("Hello count: 2", "instanceInformation", "tsI").contains("Version = 3.0"));

    // The property change is published by doneWithProperties, and the "Flush logs" command serves
    // as a marker: once its line is in the log, the earlier property notice must be there too.
    manage("updateInstanceProperty", "tsI", "test.mode", "slow");
    manage("doneWithProperties");
    manage("instanceCommand", "tsI", "Flush logs");
    assertTrue(waitForLog(log, "Flushing logs to disk").contains("my properties changed!"));

    manage("restartInstance", "tsI");
    assertTrue(waitForLog(log, "shutting down...").contains("shutting down..."));
    String restarted = "";
    // The log was deleted before deployment, so it holds only this instance's starts. After the
    // restart it holds two start messages, and splitting on the message gives 3 pieces (before,
    // between and after). The loop waits for 3, and the assert requires exactly 3.
    for (int i = 0; i < 40 && restarted.split("my server is starting").length < 3; i++) {
      Thread.sleep(250);
      restarted = new String(Files.readAllBytes(log.toPath()));
    }
    assertTrue(restarted.split("my server is starting").length == 3);
    assertTrue(waitFor("tsI (TestServer)", "listActiveInstances").contains("tsI (TestServer)"));
    // save records the active instances, stop stops them, and start brings back the saved one, as
    // each listing below checks.
    assertTrue(Program.run(port, null, SystemInstanceUtil.class, "save").contains("Save ActiveInstanceS.data success."));
    assertTrue(Program.run(port, null, SystemInstanceUtil.class, "stop").contains("Stop [" + host + "] tsI (TestServer)"));
    assertTrue(waitFor("No application instance active", "listActiveInstances").contains("No application instance active on " + host));
    Program.run(port, null, SystemInstanceUtil.class, "start");
    assertTrue(waitFor("tsI (TestServer)", "listActiveInstances").contains("tsI (TestServer)"));
    manage("stopInstance", "tsI");
    assertTrue(waitFor("No application instance active", "listActiveInstances").contains("No application instance active on " + host));
    // autoStartInstance starts the stopped instance again, as the listing confirms.
    manage("autoStartInstance", "tsI");
    assertTrue(waitFor("tsI (TestServer)", "listActiveInstances").contains("tsI (TestServer)"));
    // a new monitor takes over the running instance instead of starting it again
    int starts = text(log).split("my server is starting").length;
    File monitorLog = new File("stubs/install/var/log/monitor-" + host + ".log");
    int monitors = text(monitorLog).split("monitoring host ").length;
    manage("restartHostMonitoring", host);
    for (int i = 0; i < 40 && text(monitorLog).split("monitoring host ").length == monitors; i++)
      Thread.sleep(250);
    // The extra 3 s leaves time for a second start to show in the log before the counts are
    // compared.
    Thread.sleep(3000);
    assertEquals(starts, text(log).split("my server is starting").length);
    manage("stopInstance", "tsI");
    waitFor("No application instance active", "listActiveInstances");
    manage("stopHostMonitoring", host);
    waitFor("No hosts are currently active", "listActiveHosts");
  }

  @Test
  public void pxServerUnderTheHostMonitor() throws Exception {
    manage("addKnownHost", host);
    manage("startHostMonitoring", host);
    waitFor("Active hosts:", "listActiveHosts");
    // The original contexts file is read first, so a changed copy can be written under target
    // without touching the source file.
    String contexts = new String(Files.readAllBytes(new File("src/main/resources/proxylets/contexts.xml").toPath()));
    manage("updateModuleProperty", "Proxylet Configuration", "pxlet.container", "src/main/resources/proxylets/container.xml");
    manage("updateModuleProperty", "Proxylet Configuration", "pxlet.contexts", "src/main/resources/proxylets/contexts.xml");
    File log = new File("stubs/install/var/log/pxI.log");
    log.delete();
    manage("deployInstance", host, "PxServer", "pxI", "normal");
    waitFor("pxI (PxServer) - stopped", "listInstances");
    manage("startInstance", "pxI");
    assertTrue(waitFor("pxI (PxServer)", "listActiveInstances").contains("   pxI (PxServer)\n"));
    waitForLog(log, "Connecting to http stack"); // its init is done
    // its properties change: it deploys the proxylets again
    File changed = new File("target/contexts.xml");
    // Both the path and the contents now differ from the first setting of pxlet.contexts.
    Files.write(changed.toPath(), contexts.replace("The test proxylets", "The test proxylets, changed").getBytes());
    manage("updateModuleProperty", "Proxylet Configuration", "pxlet.contexts", changed.getPath());
    manage("doneWithProperties");
    assertTrue(waitForLog(log, "Deploying the proxylets again").contains("Deploying the proxylets again"));
    manage("instanceCommand", "pxI", "Flush logs");
    assertTrue(waitForLog(log, "Flushing logs to disk").contains("Flushing logs to disk"));
    manage("stopInstance", "pxI");
    assertTrue(waitFor("No application instance active", "listActiveInstances").contains("No application instance active on " + host));
    manage("stopHostMonitoring", host);
    waitFor("No hosts are currently active", "listActiveHosts");
  }

  /**
   * Rereads the whole log every 250 ms, at most 40 times (about 10 s), until the text appears, and
   * returns the last contents.
   */
  private static String waitForLog(File log, String text) throws Exception {
    String out = "";
    for (int i = 0; i < 40 && !out.contains(text); i++) {
      Thread.sleep(250);
      out = text(log);
    }
    return out;
  }

  /**
   * A missing file reads as an empty string, so a log can be polled before it is created.
   */
  private static String text(File file) throws Exception {
    return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
  }

  @Test
  public void killedUsersLeave() throws Exception {
    Program.run(port, null, DbaseTest.class, "1", "0622222220", "10.4.0.254", "2");
    assertTrue(Program.run(port, null, SysUsers.class, "killByIp", "10.4.0.255").contains("Disconnecting user:\n    CLID:             0622222221"));
    assertTrue(Program.run(port, null, SysUsers.class, "killByClid", "0622222222").contains("IP Address:       10.4.1.0"));
    assertTrue(Program.run(port, null, SysUsers.class, "listActiveUsers").contains("No users connected at this time"));
  }
}
