/*
 * Checks the replies of the Manage command-line program, one call per command, against a database
 * seeded from fastcache-seed.txt. The database is started on port 0, read back through getPort,
 * and shared by all tests of the class. manage returns what a single command printed. file writes
 * a test file into a per-test temporary folder, for properties whose value is given as a path. The
 * last test also starts Manage as processes, a menu fed through its standard input and a snoop
 * whose event output is read as it arrives.
 */
package com.caltarex.mgmt.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.Origin;
import alcatel.tess.hometop.gateways.test.Program;

import com.caltarex.dbase.server.FastCacheServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManageTest {

  /**
   * JUnit makes a fresh folder for each test and deletes it afterwards, so the files made by
   * file() do not outlive their test.
   */
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * One server serves the whole class, so hosts, instances and property values set by one test
   * remain in the database for the tests that follow.
   */
  private static FastCacheServer db;

  @BeforeClass
  public static void seededDatabase() throws Exception {
    db = new FastCacheServer(0);
    db.load("fastcache-seed.txt");
  }

  @AfterClass
  public static void stop() throws Exception {
    db.close();
  }

  /**
   * Runs Manage with the arguments as its command line and no standard input, and returns what it
   * printed.
   */
  static String manage(String... args) throws Exception {
    return Program.run(db.getPort(), null, Manage.class, args);
  }

  /**
   * Returns a file under the test's temporary folder that holds the given text, used where a
   * property takes a file path.
   */
  private File file(String name, String text) throws Exception {
    return Origin.write(dir.getRoot(), name, text);
  }

  @Test
  public void hostsAndApplications() throws Exception {
    assertTrue(manage("listKnownApplications").contains("Known applications:\n   PxServer\n   TestServer\n"));
    assertTrue(manage("addKnownHost", "hostA").contains("Host hostA added to the list of known hosts"));
    assertTrue(manage("listKnownHosts").contains("Known hosts:\n   hostA (inactive)\n"));
    assertTrue(manage("listActiveHosts").contains("No hosts are currently active"));
    // hostZ was never added, so deployment on it is refused as an unknown host.
    assertTrue(manage("deployInstance", "hostZ", "TestServer", "x", "normal").contains("Unable to process request: Host name is unknown"));
    assertTrue(manage("removeKnownHost", "hostA").contains("Host hostA removed from the list of known hosts"));
    assertTrue(manage("listKnownHosts").contains("No hosts are currently known"));
    String log = new String(Files.readAllBytes(new File("stubs/install/var/log/operation.log").toPath()));
    assertTrue(log.contains(" tester@") && log.contains(" host hostA: removed from the known hosts\n"));
  }

  @Test
  public void instancesAndAutostart() throws Exception {
    manage("addKnownHost", "h1");
    manage("addKnownHost", "h2");
    assertTrue(manage("deployInstance", "h1", "TestServer", "ts1", "normal").contains("Instance 'ts1' of application 'TestServer' created on h1"));
    // A second deployment with the same instance name is refused.
    assertTrue(manage("deployInstance", "h1", "TestServer", "ts1", "normal").contains("Unable to process request: Application instance already exists"));
    assertTrue(manage("listInstances").contains("Instances deployed on h1:\n   ts1 (TestServer) - deploying\n"));
    // updateInstance renames ts1 to ts2 and moves it to h2 in one call.
    assertTrue(manage("updateInstance", "ts1", "ts2", "h2").contains("Instance 'ts1' is now named 'ts2' and is deployed on h2"));
    manage("addAutostartInst", "ts2");
    assertTrue(manage("isAutostartInst", "ts2").contains("Application instance 'ts2' is using autostart mode on h2"));
    // the clone script, piped back in, makes the instance again with its autostart
    String clone = manage("generateCloneInstancesCommand");
    // The script puts each command and each argument on its own line, with an empty line after the
    // deployment's arguments, the same form the interactive menu reads.
    assertTrue(clone.contains("deployInstance\nh2\nTestServer\nts2\nnormal\n\naddAutostartInst\nts2\n"));
    manage("destroyInstance", "ts2");
    // The script goes in as standard input with no command-line arguments, so Manage reads it as
    // menu input and deploys ts2 again with its autostart.
    Program.run(db.getPort(), clone, Manage.class);
    assertTrue(manage("isAutostartInst", "ts2").contains("Application instance 'ts2' is using autostart mode on h2"));
    assertTrue(manage("listAutostartInst").contains("Autostart instances for host h2:\n   Instance 'ts2' of application 'TestServer'"));
    manage("delAutostartInst", "ts2");
    assertTrue(manage("isAutostartInst", "ts2").contains("is not using autostart mode"));
    manage("addAutostartInst", "ts2");
    // flushAutostartInst clears every autostart entry of a host at once, where delAutostartInst
    // removes one instance.
    assertTrue(manage("flushAutostartInst", "h2").contains("All application instances removed from autostart list on h2"));
    assertTrue(manage("listUpgrades").contains("No upgrade needed at this point"));
    // ts2 was deployed but never started, so it has no information to report.
    assertTrue(manage("instanceInformation", "ts2").contains("Unable to process request: Application instance is not active"));
    assertTrue(manage("destroyInstance", "ts2").contains("Instance 'ts2' has been destroyed"));
    assertTrue(manage("destroyInstance", "ts2").contains("Unable to process request: Application instance is unknown"));
  }

  @Test
  public void moduleAndInstanceProperties() throws Exception {
    assertTrue(manage("listModules").contains("   Proxylet Configuration\n   SNMP Agent\n   System Configuration\n"));
    assertTrue(manage("listModuleProperties", "SNMP Agent").contains("snmp.listenAddress (Listening address (ip:port)) = 127.0.0.1:1161"));
    // 2000 is refused as out of range for watcher.IdleTimer, while 15 is accepted just below.
    assertTrue(manage("updateModuleProperty", "System Configuration", "watcher.IdleTimer", "2000").contains("Integer property value is out of range"));
    assertTrue(manage("updateModuleProperty", "SNMP Agent", "snmp.listenAddress", "1.2.3:80").contains("IP address does not use the standard dot notation"));
    manage("updateModuleProperty", "System Configuration", "watcher.IdleTimer", "15");
    assertEquals("15", manage("getModuleProperty", "System Configuration", "watcher.IdleTimer").trim());
    // For file-valued properties the update takes a path, and getModuleProperty prints the file's
    // contents, not the path.
    manage("updateModuleProperty", "Proxylet Configuration", "pxlet.container", file("c.xml", "<container/>").getPath());
    assertEquals("<container/>", manage("getModuleProperty", "Proxylet Configuration", "pxlet.container").trim());
    manage("updateModuleProperty", "SNMP Agent", "snmp.managers", file("m.csv", "# address,community\n10.0.0.1,public\n").getPath());
    // The CSV comes back without its comment line, with ", " between the fields, followed by empty
    // rows.
    assertTrue(manage("getModuleProperty", "SNMP Agent", "snmp.managers").trim().startsWith("10.0.0.1, public\n, \n,"));

    manage("addKnownHost", "h3");
    manage("deployInstance", "h3", "TestServer", "ts3", "normal");
    assertTrue(manage("listInstanceProperties", "ts3").contains("   test.mode (Mode) = fast\n"));
    // medium is not among the allowed values of test.mode, whose current value is fast.
    assertTrue(manage("updateInstanceProperty", "ts3", "test.mode", "medium").contains("Property value is not in valid value list"));
    manage("updateInstanceProperty", "ts3", "test.features", "c   a");
    // The repeated spaces in "c   a" come back as one.
    assertEquals("c a", manage("getInstanceProperty", "ts3", "test.features").trim());
    manage("updateInstanceProperty", "ts3", "test.table", file("t.csv", "x,1\n").getPath());
    File out = new File(dir.getRoot(), "out");
    // With a third argument the value is written to that file instead of being printed, and the
    // one-row table comes back as "x, 1" plus an empty row.
    manage("getInstanceProperty", "ts3", "test.table", out.getPath());
    assertEquals("x, 1\n, \n", new String(Files.readAllBytes(out.toPath())));
    // defaultInstanceProperties makes ts3's current values the defaults, so ts4, deployed
    // afterwards, starts with test.features "c a".
    assertTrue(manage("defaultInstanceProperties", "ts3").contains("will be used\nas default values"));
    manage("deployInstance", "h3", "TestServer", "ts4", "normal");
    assertEquals("c a", manage("getInstanceProperty", "ts4", "test.features").trim());
    // doneWithProperties prints nothing, and a second call is allowed.
    assertEquals("", manage("doneWithProperties").trim());
    assertEquals("", manage("doneWithProperties").trim()); // may be called again
  }

  @Test
  public void interactiveMenuAndSnoop() throws Exception {
    // Both run as separate processes: snoop prints events, and the menu reads commands from its
    // standard input.
    Process snoop = Program.start(db.getPort(), Manage.class, "snoop");
    Process menu = Program.start(db.getPort(), Manage.class);
    StringBuffer out = new StringBuffer(); // the menu is shown when no input is waiting
    // Reads one byte at a time until "Command: " is seen or the stream ends, taking each byte as a
    // character.
    for (int c; out.indexOf("Command: ") == -1 && (c = menu.getInputStream().read()) != -1;)
      out.append((char) c);
    // Each command and its argument are on their own lines, the empty line ends hostM's arguments,
    // and exit ends the menu. Closing the stream afterwards marks the end of input.
    menu.getOutputStream().write("addKnownHost\nhostM\n\nlistKnownApplications\nexit\n".getBytes());
    menu.getOutputStream().close();
    out.append(Program.read(menu.getInputStream()));
    assertTrue(out.toString().contains("Available commands:\n   listKnownHosts                : List all hosts known to the system\n"));
    assertTrue(out.toString().contains("Host hostM added to the list of known hosts"));
    assertTrue(out.toString().contains("Known applications:\n   PxServer\n"));
    assertTrue(manage("listKnownHosts").contains("   hostM (inactive)"));
    manage("deployInstance", "hostM", "TestServer", "tsM", "normal");
    String events = "";
    // Polls up to 100 times with 100 ms between reads, reading only the bytes available so read
    // never waits. With none available, the zero-length read returns 0 and adds nothing.
    for (int i = 0; i < 100 && !events.contains(": TestServer (tsM): Instance created"); i++) {
      Thread.sleep(100);
      byte[] b = new byte[snoop.getInputStream().available()];
      events += new String(b, 0, snoop.getInputStream().read(b));
    }
    snoop.destroy();
    assertTrue(events.contains(": TestServer (tsM): Instance created"));
  }
}
