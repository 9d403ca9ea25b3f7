/*
 * Stand-in for the host monitor of the platform, which cannot be had: see README. It is started on
 * a host by scripts/start/startMonitor.sh of the install folder.
 */
package com.caltarex.mgmt.monitor;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.Autostart;
import com.caltarex.mgmt.bos.CoreMessage;
import com.caltarex.mgmt.bos.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The agent of one host: it keeps the host state "//host" in table 10 while it runs, turns the
 * instances of the host being deployed (state 1) ready (state 2), and obeys the host commands of
 * table 7 ("//host/"): -1 stop monitoring, -2 start an instance, -3 stop it, -4 restart it, -5
 * start it with sudo. It also starts the autostart instances of the host (table 13). An instance
 * is started with the command of its application (table 2) followed by the seven generic
 * arguments: application, instance, application id, host, pid, "localhost" and the sudo flag
 * (0 or 1); its output goes to $INSTALL_DIR/var/log/INSTANCE.log (also in the folder
 * var/log/INSTANCE, where the web console finds the logs of an instance) and its pid to
 * $INSTALL_DIR/var/run/HOST/INSTANCE.pid, so that a monitor started later on the host takes over
 * the instances still running. When it ends, its states are removed from table 10, with those
 * reported under its pid.
 * <p>
 * Started as <code>HostMonitor HOST</code>.
 */
public class HostMonitor {

  public static void main(String[] args) throws Exception {
    new HostMonitor(args[0]).run();
  }

  public HostMonitor(String host) throws FastCacheException {
    this.host = host;
    this.db = new FastCache("HostMonitor " + host);
  }

  public void run() throws Exception {
    storeHostState();
    File[] started = runDir().listFiles();
    for (int i = 0; started != null && i < started.length; i++) {
      AppInstance ai = instance(started[i].getName().replaceFirst("\\.pid$", ""));
      int pid = readPid(started[i]);
      if (ai != null && alive(pid)) {
        System.out.println("instance " + ai.getInstance() + " still runs (pid " + pid + ")");
        watch(ai, pid);
      } else {
        started[i].delete();
      }
    }
    Thread keepAlive = new Thread("HostMonitor keep-alive") {
      public void run() {
        try {
          while (true) {
            sleep(HOST_STATE_TIMER * 1000 / 3);
            db.setTimer(10, hostKey(), HOST_STATE_TIMER);
          }
        } catch (Exception e) {
          System.out.println("host state lost: " + e);
          System.exit(1);
        }
      }
    };
    keepAlive.setDaemon(true);
    keepAlive.start();

    FastCache listener = new FastCache("HostMonitor listener " + host);
    listener.setListenCriteria(16, 35, (host + "/").getBytes());
    listener.setListenCriteria(13, 35, (host + "/").getBytes());
    listener.setListenCriteria(7, 1, ("//" + host + "/").getBytes());
    listener.activateListener();
    System.out.println("monitoring host " + host);
    while (true) {
      FastCache.Entry e = listener.getEvent();
      try {
        if (e.getTableId() == 16) {
          AppInstance ai = new AppInstance(e.getKey(), e.getValue());
          if (ai.getState() == 1) {
            ai.setState(2);
            ai.store(db);
            System.out.println("instance " + ai.getInstance() + " deployed");
          }
        } else if (e.getTableId() == 13) {
          Vector instances = new Autostart(e.getKey(), e.getValue()).getInstances();
          for (int i = 0; i < instances.size(); i++)
            start(((Autostart.AutoInstance) instances.get(i)).getInstName(), false);
        } else if (command(e.getKey(), e.getValue())) {
          break;
        }
      } catch (Throwable t) {
        System.out.println("failed to handle an event of table " + e.getTableId() + ": " + t);
      }
    }
    db.remove(10, hostKey());
    System.out.println("monitoring of host " + host + " stopped");
    System.exit(0);
  }

  /**
   * Handles a host command; returns true to stop monitoring.
   */
  private boolean command(byte[] key, byte[] value) throws Throwable {
    try {
      db.lock(7, key, true);
      db.remove(7, key);
    } catch (FastCacheException e) {
      return false; // taken by another receiver, or expired
    }
    Message msg = new Message(value);
    String instance = (msg.getUserMessage() instanceof CoreMessage && ((CoreMessage) msg.getUserMessage()).getNumStrParams() > 0)
        ? ((CoreMessage) msg.getUserMessage()).getStrParam(0) : null;
    System.out.println("command " + msg.getCode() + " " + instance);
    switch (msg.getCode()) {
      case -1:
        return true;
      case -2:
        start(instance, false);
        break;
      case -5:
        start(instance, true);
        break;
      case -3:
        stop(instance, false);
        break;
      case -4:
        stop(instance, true);
        break;
    }
    return false;
  }

  private synchronized void start(final String instance, boolean sudo) throws Exception {
    if (processes.containsKey(instance))
      return;
    final AppInstance ai = instance(instance);
    if (ai == null || ai.getState() != 2) {
      System.out.println("instance " + instance + " is not ready on " + host);
      return;
    }
    AppDesc app = new AppDesc(ai.getName().getBytes(), db.get(2, ai.getName().getBytes()));
    File pidFile = new File(runDir(), instance + ".pid");
    runDir().mkdirs();
    pidFile.delete();
    String command = "echo $$ > " + quote(pidFile.getPath()) + "; exec " + app.getCommand() + " " + quote(ai.getName()) + " " + quote(instance) + " " + app.getId()
        + " " + quote(host) + " $$ localhost " + ((sudo || ai.useSudo()) ? 1 : 0);
    File log = new File(System.getenv("INSTALL_DIR"), "var/log/" + instance + ".log");
    log.getParentFile().mkdirs();
    new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        .start();
    // the log folder of the instance, where the web console lists and fetches its logs
    File logDir = new File(log.getParentFile(), instance);
    logDir.mkdirs();
    new File(logDir, log.getName()).delete();
    java.nio.file.Files.createLink(new File(logDir, log.getName()).toPath(), log.toPath());
    System.out.println("started " + instance + ": " + command);
    int pid = 0;
    for (int i = 0; i < 100 && (pid = readPid(pidFile)) == 0; i++)
      Thread.sleep(50);
    watch(ai, pid);
  }

  /**
   * Follows a started instance until its process ends.
   */
  private synchronized void watch(final AppInstance ai, final int pid) {
    processes.put(ai.getInstance(), new Integer(pid));
    Thread watcher = new Thread("HostMonitor " + ai.getInstance()) {
      public void run() {
        while (alive(pid)) {
          try {
            sleep(500);
          } catch (InterruptedException e) {
          }
        }
        ended(ai);
      }
    };
    watcher.setDaemon(true);
    watcher.start();
  }

  private synchronized void ended(AppInstance ai) {
    System.out.println("instance " + ai.getInstance() + " ended");
    processes.remove(ai.getInstance());
    new File(runDir(), ai.getInstance() + ".pid").delete();
    try {
      // the states of the instance, and those it reported for others under its pid
      db.listSetup(10, (host + "/").getBytes(), true);
      Vector v = db.listEntries(0);
      db.listSetup(10, ("/" + host + "/").getBytes(), true);
      v.addAll(db.listEntries(0));
      int pid = -1;
      Vector states = new Vector();
      for (int i = 0; i < v.size(); i++) {
        FastCache.Entry e = (FastCache.Entry) v.get(i);
        AppState s = new AppState(e.getKey(), e.getValue());
        states.add(s);
        if (s.getInstance().equals(ai.getInstance()))
          pid = s.getPid();
      }
      for (int i = 0; i < states.size(); i++) {
        AppState s = (AppState) states.get(i);
        if (s.getInstance().equals(ai.getInstance()) || s.getParent().equals(ai.getInstance()) || s.getPid() == pid)
          db.remove(10, ((FastCache.Entry) v.get(i)).getKey());
      }
    } catch (Exception e) {
      System.out.println("could not remove the states of " + ai.getInstance() + ": " + e);
    }
    if (restarting.remove(ai.getInstance()) != null) {
      try {
        start(ai.getInstance(), ai.useSudo());
      } catch (Exception e) {
        System.out.println("could not restart " + ai.getInstance() + ": " + e);
      }
    }
  }

  /**
   * The instance got the stop command itself: it is killed if it still runs after the kill delay
   * of its application.
   */
  private void stop(final String instance, boolean restart) throws Exception {
    final Integer pid = (Integer) processes.get(instance);
    if (pid == null)
      return;
    if (restart)
      restarting.put(instance, instance);
    AppInstance ai = instance(instance);
    final int delay = new AppDesc(ai.getName().getBytes(), db.get(2, ai.getName().getBytes())).getKillDelay();
    new Thread("HostMonitor stop " + instance) {
      public void run() {
        try {
          sleep(delay * 1000L);
        } catch (InterruptedException e) {
        }
        if (alive(pid.intValue())) {
          System.out.println("killing " + instance);
          try {
            new ProcessBuilder("kill", pid.toString()).start().waitFor();
          } catch (Exception e) {
            System.out.println("could not kill " + instance + ": " + e);
          }
        }
      }
    }.start();
  }

  private AppInstance instance(String instance) throws Exception {
    db.listSetup(16, (host + "/").getBytes(), true);
    Vector v = db.listEntries(0);
    for (int i = 0; i < v.size(); i++) {
      FastCache.Entry e = (FastCache.Entry) v.get(i);
      AppInstance ai = new AppInstance(e.getKey(), e.getValue());
      if (ai.getInstance().equals(instance))
        return ai;
    }
    return null;
  }

  private void storeHostState() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(System.getProperty("os.name") + " " + System.getProperty("os.version"));
    out.writeUTF(System.getProperty("os.arch"));
    out.writeInt((int) (System.currentTimeMillis() / 1000));
    out.writeUTF(InetAddress.getLocalHost().getHostName());
    db.update(10, hostKey(), bytes.toByteArray(), HOST_STATE_TIMER, true);
  }

  private byte[] hostKey() {
    return ("//" + host).getBytes();
  }

  private File runDir() {
    return new File(System.getenv("INSTALL_DIR"), "var/run/" + host);
  }

  private static int readPid(File file) {
    try {
      return Integer.parseInt(new String(java.nio.file.Files.readAllBytes(file.toPath())).trim());
    } catch (Exception e) {
      return 0;
    }
  }

  private static boolean alive(int pid) {
    return pid > 0 && new File("/proc/" + pid).exists();
  }

  private static String quote(String arg) {
    return "'" + arg.replace("'", "'\\''") + "'";
  }

  private static final int HOST_STATE_TIMER = 9; // s

  private final String host;
  private final FastCache db;
  private final Hashtable processes = new Hashtable(); // instance -> pid
  private final Hashtable restarting = new Hashtable();
}
