/*
 * Runs the host and application dialogs of the Platform Activity tree for this machine's host
 * name. It starts monitoring, starts the tsG instance, flushes its logs, restarts and shuts it
 * down, autostarts it, restarts monitoring, stops tsG through the manager, and finally stops
 * monitoring. Every button is confirmed with Yes and followed by waitFor, because the effects
 * reach the manager and the instance log asynchronously. The database port is read from
 * dbCache.properties, so the console and the host side use the same database.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.server.FastCacheServer;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The host and application dialogs of the console, with the host monitor stand-in of this host
 * (it finds the database with dbCache.properties, where this test starts it).
 */
public class HostAndApplicationTest extends Console {

  /**
   * Kept so the database can be closed after all tests.
   */
  static FastCacheServer db;
  static String host;

  @BeforeClass
  public static void console() throws Exception {
    db = new FastCacheServer(new Config("dbCache.properties").getInt("dbCache.port"));
    start(db);
    host = InetAddress.getLocalHost().getHostName();
  }

  @AfterClass
  public static void stop() throws Exception {
    db.close();
  }

  /**
   * Polls up to 100 times every 200 ms, about 20 s, then asserts once more so a timeout fails; a
   * result other than Boolean.TRUE counts as false.
   */
  static void waitFor(java.util.concurrent.Callable condition) throws Exception {
    for (int i = 0; i < 100 && !Boolean.TRUE.equals(condition.call()); i++)
      Thread.sleep(200);
    assertTrue(Boolean.TRUE.equals(condition.call()));
  }

  static String log(String instance) throws Exception {
    // The path is relative to the working directory; a missing file gives "", so log conditions
    // simply stay false.
    File log = new File("stubs/install/var/log/" + instance + ".log");
    return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
  }

  @Test
  public void monitoringAndApplications() throws Exception {
    host(host);
    Gui.getManager().createInstance(host, "TestServer", "tsG", false);
    // Deleting the old log means the flush and start messages counted below come only from this
    // run.
    new File("stubs/install/var/log/tsG.log").delete();
    JTree activity = tree("Platform Activity");

    clickRow(activity, host);
    click(find(AbstractButton.class, "Start monitoring"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        // Monitoring is ready only when the host is active and reports at least one startable
        // instance.
        return Gui.getManager().isHostActive(host) && !Gui.getManager().getStartableInstances(host).isEmpty();
      }
    });

    // start the instance from the dialog of its host
    clickRow(activity, host);
    click(find(AbstractButton.class, "Start application"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return Gui.getManager().isInstanceActive("tsG");
      }
    });

    // its dialog: an option command, a shutdown
    clickRow(activity, "tsG");
    click(find(AbstractButton.class, "Flush logs"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return log("tsG").contains("Flushing logs to disk");
      }
    });
    click(find(AbstractButton.class, "Restart"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        // Three pieces means "my server is starting" occurs twice, for the first start and the
        // restart, as long as text follows the second occurrence, because split drops trailing
        // empty strings.
        return log("tsG").split("my server is starting").length == 3 && Gui.getManager().isInstanceActive("tsG");
      }
    });
    clickRow(activity, "tsG");
    click(find(AbstractButton.class, "Shutdown"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return !Gui.getManager().isInstanceActive("tsG");
      }
    });

    // autostart, then the monitoring restarted and stopped
    clickRow(activity, host);
    click(find(AbstractButton.class, "Autostart application"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return Gui.getManager().isInstanceActive("tsG") && Gui.getManager().isAutostart("tsG");
      }
    });
    clickRow(activity, host);
    click(find(AbstractButton.class, "Restart monitoring"));
    click(find(AbstractButton.class, "Yes"));
    // The pause lets the restart begin; otherwise the condition could still hold from before the
    // restart and pass at once.
    Thread.sleep(3000);
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return Gui.getManager().isHostActive(host) && Gui.getManager().isInstanceActive("tsG");
      }
    });
    // The instance is stopped through the manager rather than a dialog, and it must be inactive
    // before monitoring is stopped.
    Gui.getManager().stopInstance("tsG", false);
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return !Gui.getManager().isInstanceActive("tsG");
      }
    });
    clickRow(activity, host);
    click(find(AbstractButton.class, "Stop monitoring"));
    click(find(AbstractButton.class, "Yes"));
    waitFor(new java.util.concurrent.Callable() {
      public Object call() throws Exception {
        return !Gui.getManager().isHostActive(host);
      }
    });
  }
}
