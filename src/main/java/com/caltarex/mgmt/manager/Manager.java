/*
 * Keeps an in-memory picture of a network of hosts, applications, instances, autostart lists and
 * configuration properties, built from database change events, and offers synchronized queries and
 * commands over it. The run thread listens on its own FastCache connection and refills every set
 * from the events. When the table-4096 event arrives, it runs postInit, which writes missing
 * property defaults and sets isActive. Command methods check their input against the cached sets
 * and then write through sendHandle; for many writes the cached sets change only when the matching
 * event comes back. Many queries throw ManagerException(34) while isActive is false, so callers
 * start the thread and call waitInit first.
 */
package com.caltarex.mgmt.manager;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.api.OperationLog;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.Autostart;
import com.caltarex.mgmt.bos.CoreMessage;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.bos.Message;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.PropValInterface;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.utils.MMSVASInfo;

import java.beans.Beans;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The class extends Thread and run is the event loop. Every public synchronized method shares the
 * object monitor with the synchronized(this) block that applies each event, so a synchronized
 * method never sees an event half applied.
 */
public class Manager extends Thread {
  private static final String ENVIRONMENT_FILE = "environment.properties";
  private static final String INSTALLATION_PATH_PROPERTY = "environment.INSTALL_DIR";
  /**
   * The monitor script path is relative to the installation directory, which is read from
   * ENVIRONMENT_FILE under INSTALLATION_PATH_PROPERTY.
   */
  private static final String MONITOR_STARTUP_SCRIPT = "scripts/start/startMonitor.sh";
  /**
   * Reserved word for instance names: checkInstanceName rejects it with code 32.
   */
  private static final String FASTCACHE_INSTNAME = "master";

  /**
   * Shell command line that monitorControl runs on the remote host. It is built once in the
   * constructor, and the quoted host name is appended on each call.
   */
  private String monitorStartCmd;
  /**
   * Environment for the local ssh process: one entry, INSTALL_DIR set to the installation path.
   */
  private String[] monitorEnv;
  private ManagerInterface m;
  /**
   * Connection used for all writes, list reads and message sends; the event loop in run listens on
   * a separate FastCache object.
   */
  private FastCache sendHandle;
  /**
   * Volatile because waitInit reads it in a loop without the lock. It is set true at the end of
   * postInit and set false when the event loop loses the database.
   */
  private volatile boolean isActive = false;
  /**
   * Set by stopNow. The event loop checks it after a database failure to decide whether to leave
   * run or reconnect.
   */
  private boolean interrupted = false;
  /**
   * May be null; every logging call in the class checks for null first.
   */
  private OperationLog operLog = null;

  /**
   * AppDesc objects from table-2 events. Between reconnects they are only added, never removed.
   */
  private Set knownApplications = new TreeSet();
  /**
   * Host name strings from table-17 keys that do not start with '/'.
   */
  private Set knownHosts = new TreeSet();
  /**
   * Host names from table-10 keys that start with "//", with those two characters stripped.
   * activeHostStates holds the matching HostState objects.
   */
  private Set activeHosts = new TreeSet();
  private Set activeHostStates = new TreeSet();
  /**
   * One Autostart per table-13 entry; getAutostartList(host) scans it by host.
   */
  private Set<Autostart> autostartInstances = new TreeSet<Autostart>();
  /**
   * AppInstance objects from table-16 events. The instance lookups scan it linearly by instance
   * name.
   */
  private Set knownInstances = new TreeSet();
  /**
   * Holds AppState objects built from table-10 keys that do not start with "//"; isInstanceActive
   * scans it.
   */
  private Set activeInstances = new TreeSet(); // know instance live or not
  /**
   * Module names taken from each table-3 descriptor. Because it is a set, a module with several
   * properties appears once.
   */
  private Set knownModules = new TreeSet();
  /**
   * Property descriptors (PropDesc) from table-3 events.
   */
  private Set knownProperties = new TreeSet();
  /**
   * Keyed by the raw table-4 key string: "/module/property" for public values and
   * "module/instance/property" for private ones, the same forms getPropertyValue builds.
   */
  private Map propertyValues = new TreeMap();

  /**
   * The constructor reads the installation path and opens the write connection; it does not start
   * the thread. A configuration failure becomes ManagerException(23) and a FastCache failure
   * becomes ManagerException(34).
   */
  public Manager(ManagerInterface m) throws ManagerException {
    operLog = OperationLog.getInstance();
    this.m = m;
    try {
      Config config = new Config(ENVIRONMENT_FILE);
      String path = config.getString(INSTALLATION_PATH_PROPERTY);
      // Example: with installation path "/inst" the command becomes " .
      // ./.nxprofile;/inst/scripts/start/startMonitor.sh". monitorControl removes the leading
      // space with trim().
      this.monitorStartCmd = " . ./.nxprofile;" + path + "/" + MONITOR_STARTUP_SCRIPT;
      monitorEnv = new String[1];
      monitorEnv[0] = "INSTALL_DIR=" + path;

    } catch (Exception e) {
      throw new ManagerException(23);
    }

    try {
      this.sendHandle = new FastCache();
    } catch (Exception e) {
      throw new ManagerException(34);
    }
  }

  /**
   * Sets the user under which later OperationLog entries are recorded; does nothing when no log
   * instance was obtained.
   */
  public void setUserId(String id) {
    if (operLog != null) {
      operLog.setCurrentUserId(id);
    }
  }

  /**
   * Returns the shared write connection, not the listening one created inside run.
   */
  public FastCache getDbHandle() {
    return this.sendHandle;
  }

  /**
   * Polls isActive every 100 ms until postInit has finished. It does not return while the first
   * load never completes, and interrupts during the sleep are swallowed.
   */
  public void waitInit() {
    while (!isActive) {
      try {
        sleep(100);
      } catch (Exception ex) {
      }
    }

  }

  /**
   * Each outer pass clears the cache, registers listeners on eight tables and reads events until
   * getEvent or a handler throws. The catch then disconnects, reports the failure and retries
   * after 2 s. If the listening connection cannot be created, the JVM exits with status 1.
   */
  public void run() {
    FastCache.Entry entry;

    // Holds "/app" keys seen on table 17 before initialization ends; the table-4096 case replays
    // them.
    Vector upgradeRequests = new Vector();

    FastCache dbHandle = null;
    try {
      dbHandle = new FastCache();
    } catch (Exception ex) {
      System.out.println("Fatal: unable to get database handle");
      System.exit(1);
    }
    while (true) {
      try {
        // Clearing before listening means the sets hold only what the database reports after this
        // (re)connection, so hosts or instances from an earlier connection do not linger.
        knownApplications.clear();
        knownHosts.clear();
        activeHosts.clear();
        activeHostStates.clear();
        autostartInstances.clear();
        knownInstances.clear();
        activeInstances.clear();
        knownModules.clear();
        knownProperties.clear();
        propertyValues.clear();
        upgradeRequests.clear();
        // The second argument of each criterion is passed through unchanged. As the switch below
        // shows, table 17 carries hosts and upgrade requests, 10 host and instance states, 13
        // autostart lists, 16 instances, 2 applications, 3 property descriptors, 4 property values
        // and 14 alarms.
        dbHandle.setListenCriteria(2, 96, null);
        dbHandle.setListenCriteria(17, 101, null);
        dbHandle.setListenCriteria(13, 103, null);
        dbHandle.setListenCriteria(16, 103, null);
        dbHandle.setListenCriteria(3, 96, null);
        dbHandle.setListenCriteria(4, 103, null);
        dbHandle.setListenCriteria(10, 103, null);
        dbHandle.setListenCriteria(14, 97, null);
        dbHandle.activateListener(false);
        while (true) {
          // An exception from getEvent, or from any case below, leaves the inner loop and leads to
          // the reconnect in the catch.
          entry = dbHandle.getEvent();
          synchronized (this) {
            switch (entry.getTableId()) {
              case 2:
                // The event type is not checked here, so every table-2 event adds a descriptor
                // built from its key and value.
                knownApplications.add(new AppDesc(entry.getKey(), entry.getValue()));
                break;
              case 3:
                // As with applications, the event type is not checked: each table-3 event adds the
                // descriptor and its module.
                PropDesc pdesc = new PropDesc(entry.getKey(), entry.getValue());
                knownModules.add(pdesc.getModule());
                knownProperties.add(pdesc);
                break;
              case 4:
                String smgmtKey = new String(entry.getKey());
                // "//DONE" is the marker written by doneWithProperties. It is not a property and
                // is not cached.
                if (smgmtKey.equals("//DONE")) {
                  break;
                }
                // Event code 4 is handled as a deletion: the value is dropped by its key before
                // anything is parsed.
                if (entry.getEvent() == 4) {
                  propertyValues.remove(smgmtKey);
                  break;
                }
                PropValue val = new PropValue(entry.getKey(), entry.getValue());
                try {
                  // getProperty throws while isActive is false, so values received during the
                  // initial load are stored without a descriptor. Later updates get one when a
                  // matching descriptor exists.
                  PropDesc d = this.getProperty(val.getModule(), val.getName(), val.isPrivate());
                  val.setPropDesc(d);
                } catch (Throwable t) {
                  // the value is kept even without a known descriptor
                }
                propertyValues.put(smgmtKey, val);

                break;
              case 16:
                // Instance events follow one pattern: code 4 removes, code 2 replaces, any other
                // code adds. Each branch reports to the ManagerInterface object, and the creation
                // call also passes isActive.
                AppInstance ai = new AppInstance(entry.getKey(), entry.getValue());
                if (entry.getEvent() == 4) {
                  knownInstances.remove(ai);
                  m.instanceDestroyed(ai);
                } else if (entry.getEvent() == 2) {
                  // TreeSet.add keeps an existing equal element, so the old object is removed
                  // first; otherwise the set would keep the outdated instance.
                  if (knownInstances.contains(ai)) {
                    knownInstances.remove(ai);

                  }
                  knownInstances.add(ai);
                  m.instanceUpdated(ai);

                } else {
                  knownInstances.add(ai);
                  m.instanceCreated(ai, isActive);
                }
                break;
              case 10:
                // Keys starting with "//" are host states; all other table-10 keys are instance
                // states.
                if (entry.getKey()[0] == '/' && entry.getKey()[1] == '/') {
                  // The host name is the key minus its first two bytes: a key "//h1" gives "h1",
                  // the form stored in activeHosts and compared by isHostActive.
                  String s = new String(entry.getKey(), 2, entry.getKey().length - 2);
                  HostState state = new HostState(entry.getKey(), entry.getValue());
                  if (entry.getEvent() == 4) {
                    activeHosts.remove(s);
                    activeHostStates.remove(state);
                    m.activeHostRemoved(state);
                  } else if (entry.getEvent() == 2) {
                    // block refresh
                    break;
                  } else {
                    activeHosts.add(s);
                    activeHostStates.add(state);
                    m.activeHostAdded(state);
                  }
                } else {
                  // replace the stored state so all active instances stay updated
                  AppState as = new AppState(entry.getKey(), entry.getValue());
                  if (entry.getEvent() == 4) {
                    activeInstances.remove(as);
                    m.activeApplicationRemoved(as);
                  } else if (entry.getEvent() == 2) {
                    if (activeInstances.contains(as)) {
                      activeInstances.remove(as);
                    }
                    activeInstances.add(as);
                    m.activeApplicationUpdated(as);
                  } else {
                    activeInstances.add(as);
                    m.activeApplicationAdded(as);
                  }
                }
                break;
              case 13:
                // Autostart lists follow the same 4/2/other pattern but send no notification.
                Autostart aa = new Autostart(entry.getKey(), entry.getValue());
                if (entry.getEvent() == 4) {
                  autostartInstances.remove(aa);
                } else if (entry.getEvent() == 2) {
                  if (autostartInstances.contains(aa)) {
                    autostartInstances.remove(aa);
                  }
                  autostartInstances.add(aa);
                } else {
                  autostartInstances.add(aa);
                }
                break;
              case 14:
                // alarm received .. no matter where it originated
                Alarm alarm = new Alarm(entry.getValue());
                // The alarm is handed on first and then deleted from the table through sendHandle;
                // a failed delete is ignored.
                m.alarmReceived(alarm);
                try {
                  sendHandle.remove(14, entry.getKey());
                } catch (FastCacheException ex) {
                }
                break;
              case 17:
                String appOrHost = new String(entry.getKey());

                // For example, "/mail" is an upgrade request for application "mail", not a host
                // name.
                if (appOrHost.startsWith("/")) { // upgrade request for an application
                  // Deleting the request below produces a deletion event for the same key. That
                  // event lands here and this test ignores it.
                  if (entry.getEvent() != 4) {
                    // Before postInit, knownInstances is still filling, so requests are queued and
                    // replayed in case 4096.
                    if (isActive) {
                      handleUpgradeRequest(appOrHost);
                    } else {
                      // to be handled later when initialization is complete
                      upgradeRequests.add(appOrHost);
                    }
                    // remove the entry from the table so it won't bother us
                    try {
                      sendHandle.remove(17, entry.getKey());
                    } catch (Exception e) {
                      // don't care
                    }
                  }
                  break;
                }

                if (entry.getEvent() == 4) {
                  knownHosts.remove(appOrHost);
                  // Instances on the removed host are destroyed before the removal is reported;
                  // cleanOrphanInstances describes what happens when a destroy fails.
                  cleanOrphanInstances(); // cleanup host instances
                  m.knownHostRemoved(appOrHost);
                } else {
                  knownHosts.add(appOrHost);
                  m.knownHostAdded(appOrHost);
                }
                break;
              // Table id 4096 is not among the registered listeners. When it arrives, the queued
              // upgrade requests are applied and postInit finishes initialization.
              case 4096:
                // handle all pending upgrade request
                for (int i = 0; i < upgradeRequests.size(); i++) {
                  handleUpgradeRequest((String) upgradeRequests.elementAt(i));
                }
                // do a post init
                postInit();
                break;
            }
          }

        }
      } catch (Exception ex) {
        // Error, issue notification, reconnect
        ex.printStackTrace();
        // The same FastCache object is reused on the next pass; only its listeners are set up
        // again.
        dbHandle.disconnect();
        // The failure is reported once per loss: isActive stays false until postInit succeeds
        // again, so repeated failures while reconnecting send no further reports.
        if (isActive) {
          isActive = false;
          m.databaseFailure();
        }
        // interrupted is tested before and after the 2 s pause, so a stopNow call during either
        // point ends the loop.
        if (interrupted) {
          break;
        }
        try {
          sleep(2000);
        } catch (Exception e) {
        }
        if (interrupted) {
          break;
        }
      }
    }
  }

  /**
   * The flag is set before interrupting. The loop only leaves through its catch block, so run ends
   * once something in the loop throws and the checks there see the flag.
   */
  public void stopNow() {
    interrupted = true;
    interrupt();
  }

  /**
   * Runs inside the event thread's synchronized block once the initial load is in. It makes three
   * passes: delete values without a descriptor, create missing public defaults, then create
   * missing private values per instance. All writes go to the database, so new values reach
   * propertyValues later as ordinary table-4 events. Any exception is printed and leaves isActive
   * false.
   */
  private void postInit() {
    try {
      boolean doneProperty = false;
      Object obj = null;

      // remove the property values whose descriptor is no longer known
      for (Iterator it = propertyValues.values().iterator(); it.hasNext();) {
        // A value is kept when some descriptor matches its module, name and private flag. The
        // value's instance is not compared, so one private descriptor keeps the values of every
        // instance of that module.
        boolean found = false;
        PropValue pv = (PropValue) it.next();
        for (Iterator itp = knownProperties.iterator(); itp.hasNext();) {
          PropDesc desc = (PropDesc) itp.next();
          if (desc.getModule().equals(pv.getModule()) && desc.getName().equals(pv.getName())
                  && desc.isPrivate() == pv.isPrivate()) {
            found = true;
            break;
          }
        }
        if (!found) {
          try {
            // pv.remove only writes to the database; the map is not touched, so iterating over its
            // values stays valid.
            pv.remove(sendHandle);
            doneProperty = true;
          } catch (Exception ex) {
            System.err.println("Unable to destroy property: " + pv);
          }
        }
      }

      // create the default value of a public property missing in the database
      for (Iterator itp = knownProperties.iterator(); itp.hasNext();) {
        PropDesc desc = (PropDesc) itp.next();
        // Only public descriptors are handled here; private ones are handled per instance in the
        // next loop.
        if (desc.isPrivate()) {
          continue;
        }
        // The lookup key is desc.toString(), so a missing default is detected only when that
        // string equals the stored "/module/property" key.
        if (!propertyValues.containsKey(desc.toString())) {
          // The null instance marks a public value.
          PropValue val = new PropValue(desc.getModule(), null, desc.getName(), desc
                  .getDefaultValue());
          try {
            val.store(sendHandle);
            doneProperty = true;
          } catch (Exception ex) {
            System.err.println("Unable to create new public property: " + val);
          }
        }

      }

      // create the default value of a private property missing in the database
      for (Iterator iti = knownInstances.iterator(); iti.hasNext();) {
        AppInstance ai = (AppInstance) iti.next();

        // 1st step: create a default named property value for each instance if it does not exist
        boolean s = false;
        // Each private descriptor of the instance's application gets a value if none is cached.
        // For example, application "mail", instance "m1" and property "port" give the key
        // "mail/m1/port".
        for (Iterator itp = knownProperties.iterator(); itp.hasNext();) {
          PropDesc desc = (PropDesc) itp.next();
          if (desc.getModule().equals(ai.getName())) {
            if (!desc.isPrivate()) {
              continue;
            }
            StringBuffer key = new StringBuffer();
            key.append(ai.getName());
            key.append('/');
            key.append(ai.getInstance());
            key.append('/');
            key.append(desc.getName());
            if (!propertyValues.containsKey(key.toString())) {
              PropValue val = new PropValue(ai.getName(), ai.getInstance(), desc.getName(), desc
                      .getDefaultValue());
              try {
                val.store(sendHandle);
                doneProperty = true;
              } catch (Exception ex) {
                System.err.println("Unable to create new private property: " + val);
              }
            }

            // This also records whether the application has any DEFAULT-group value; s becomes
            // true if at least one exists.
            StringBuffer key1 = new StringBuffer();
            key1.append(ai.getName());
            key1.append('/');
            key1.append("DEFAULT");
            key1.append('/');
            key1.append(desc.getName());

            if (propertyValues.containsKey(key1.toString())) {
              s = true;
            }
          }
        }
        // The group is completed only when it already holds at least one value, so an application
        // with no saved defaults gets no DEFAULT group here.
        if (s) { // 2nd: complete the DEFAULT group values of the application

          for (Iterator itp = knownProperties.iterator(); itp.hasNext();) {
            PropDesc desc = (PropDesc) itp.next();
            if (desc.getModule().equals(ai.getName())) {
              if (!desc.isPrivate()) {
                continue;
              }
              StringBuffer key = new StringBuffer();
              key.append(ai.getName());
              key.append('/');
              key.append("DEFAULT");
              key.append('/');
              key.append(desc.getName());
              // Keys of the form "app/DEFAULT/name" hold the group values that
              // createInstanceProperties copies into new instances.
              if (!propertyValues.containsKey(key.toString())) {
                PropValue val = new PropValue(ai.getName(), "DEFAULT", desc.getName(),
                        desc.getDefaultValue());
                try {
                  val.store(sendHandle);
                } catch (Exception ex) {
                  System.err.println("Unable to create new Default private property: " + val);
                }
              }
            }
          }
        }
      }

      // The "//DONE" marker is written only when an earlier pass stored or removed a value. If
      // writing it throws, the catch skips setting isActive below.
      if (doneProperty) {
        doneWithProperties();
      }
      // isActive is set before the orphan cleanup because destroyInstance, through getInstance,
      // throws while isActive is false.
      isActive = true;

      cleanOrphanInstances();
    } catch (Exception e) {
      System.err.println("postInit exception");
      e.printStackTrace();
    }
  }

  /**
   * destroyInstance only writes to the database, so knownInstances is not changed while it is
   * being iterated here. A failure, for example an instance that is still active, silently skips
   * only that instance.
   */
  private void cleanOrphanInstances() {
    try {
      for (Iterator it = this.knownInstances.iterator(); it.hasNext();) {
        AppInstance ai = (AppInstance) it.next();
        // An instance is kept when its host name is in knownHosts. Every other instance is
        // destroyed in the database, and the cached set changes later through the deletion events.
        if (this.knownHosts.contains(ai.getHost())) {
          continue;
        }
        try {
          destroyInstance(ai.getInstance());
        } catch (Throwable t) {
        }
        continue;
      }
    } catch (Throwable t) {
    }
  }

  // get all the known plugins
  public synchronized Set getPluginList() throws ManagerException {
    // Reads table 6 directly through sendHandle instead of the cache, so it does not depend on
    // isActive. Any failure becomes ManagerException(34).
    try {
      int listId;
      int len = 0;
      Set pplist = new TreeSet();
      listId = sendHandle.listSetup(6, null, true);
      Vector entries = sendHandle.listEntries(listId);
      for (int i = 0; i < entries.size(); i++) {
        FastCache.Entry entry = (FastCache.Entry) entries.elementAt(i);
        pplist.add(new Plugin(entry.getKey(), entry.getValue()));
      }
      return pplist;
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
  }

  // get all the known hosts
  public synchronized Set getKnownHosts() throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    // Returns a copy, so callers can iterate it without holding the lock while the event thread
    // changes the original.
    return new TreeSet(knownHosts);
  }

  /**
   * Rejects null and blank input with ManagerException(0) and returns the trimmed value, so " h1 "
   * becomes "h1". Callers reassign their parameter, so later lookups use the trimmed form.
   */
  private String checkParameter(String parameter) throws ManagerException {
    if (parameter == null) {
      throw new ManagerException(0);
    }
    parameter = parameter.trim();
    if (parameter.equals("")) {
      throw new ManagerException(0);
    }
    return parameter;
  }

  // return true if the host is known
  public synchronized boolean isHostKnown(String host) throws ManagerException {
    // The argument is checked before isActive, so bad input reports code 0 even before
    // initialization.
    host = checkParameter(host);
    if (!isActive) {
      throw new ManagerException(34);
    }
    return knownHosts.contains(host);
  }

  // add a known host to the database
  public synchronized void addKnownHost(String hostName) throws ManagerException {
    // knownHosts is not changed here; the host appears when the table-17 event comes back, so an
    // immediate isHostKnown may still return false.
    hostName = checkParameter(hostName);
    if (isHostKnown(hostName)) {
      throw new ManagerException(19);
    }
    try {
      // The host name is the key and the value is null.
      sendHandle.put(17, hostName.getBytes(), null, 0);
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
    if (operLog != null) {
      operLog.host(hostName, 0);
    }

  }

  // delete a known host from the database.
  public synchronized void removeKnownHost(String hostName) throws ManagerException {
    // A host can be removed only while it is known (code 18 otherwise) and not active (code 20
    // otherwise). The event thread destroys its instances when the deletion event arrives.
    hostName = checkParameter(hostName);
    if (!isHostKnown(hostName)) {
      throw new ManagerException(18);
    }
    if (isHostActive(hostName)) {
      throw new ManagerException(20);
    }
    try {
      sendHandle.remove(17, hostName.getBytes());
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
    if (operLog != null) {
      operLog.host(hostName, 1);
    }
  }

  // get all active hosts
  public synchronized Set getActiveHosts() throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    return new TreeSet(activeHosts);
  }

  /**
   * Linear scan by HostState host. An unknown or inactive host throws the same
   * ManagerException(34) as a missing initialization.
   */
  public synchronized HostState getActiveHostState(String host) throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    for (Iterator it = activeHostStates.iterator(); it.hasNext();) {
      HostState hs = (HostState) it.next();
      if (hs.getHost().equals(host)) {
        return hs;
      }
      continue;
    }
    throw new ManagerException(34);
  }

  // return a Set that contain all inactive hosts in the network
  // this set is calculated by comparing the active hosts and
  // the known hosts
  public synchronized Set getInactiveHosts() throws ManagerException {
    // Known minus active: with known {a, b, c} and active {b} the result is {a, c}. Active hosts
    // that are not known are not reported.
    if (!isActive) {
      throw new ManagerException(34);
    }
    Set h = new TreeSet();
    for (Iterator it = knownHosts.iterator(); it.hasNext();) {
      String s = (String) it.next();
      if (activeHosts.contains(s)) {
        continue;
      }
      h.add(s);
    }
    return h;
  }

  // return true if the host is active, throws if the host is unknown
  public synchronized boolean isHostActive(String host) throws ManagerException {
    // Unlike isHostKnown, an unknown host is an error here (code 18) rather than false.
    host = checkParameter(host);
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    return activeHosts.contains(host);
  }

  // get all controlled applications from knownApplications
  public synchronized Set getApplications() throws ManagerException {
    // Only controlled applications are returned; getApplication below also finds uncontrolled
    // ones.
    if (!isActive) {
      throw new ManagerException(34);
    }
    Set keys = new TreeSet();
    for (Iterator it = knownApplications.iterator(); it.hasNext();) {
      AppDesc desc = (AppDesc) it.next();
      if (!desc.isControlled()) {
        continue;
      }
      keys.add(desc);
    }
    return keys;
  }

  // return the application from knownApplications that corresponds to the
  // application name
  public synchronized AppDesc getApplication(String appName) throws ManagerException {
    appName = checkParameter(appName);
    if (!isActive) {
      throw new ManagerException(34);
    }
    // Linear scan by exact name; the first match in set order is returned.
    for (Iterator it = knownApplications.iterator(); it.hasNext();) {
      AppDesc desc = (AppDesc) it.next();
      if (!desc.getName().equals(appName)) {
        continue;
      }
      return desc;
    }
    throw new ManagerException(26,
            "application descriptor not found for appName: " + appName);
  }

  // get all the autostart lists
  public synchronized Set getAutostartList() throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    return new TreeSet(autostartInstances);
  }

  // get the autostart list for this host name ..
  // an empty autostart is created for the host if it has none
  public synchronized Autostart getAutostartList(String host) throws ManagerException {
    // When a list exists for the host, the cached Autostart object itself is returned, and callers
    // such as addAutostart change it and then store it. For a host without a list, a new empty
    // object is returned that is not added to the cache.
    host = checkParameter(host);
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    for (Iterator it = autostartInstances.iterator(); it.hasNext();) {
      Autostart as = (Autostart) it.next();
      if (!as.getHost().equals(host)) {
        continue;
      }
      return as;
    }
    Autostart as = new Autostart(host);
    return as;
  }

  // add this instance to the autostart list of its host
  // this operation is done in the database.
  public synchronized void addAutostart(String instance) throws ManagerException {
    // getInstance throws ManagerException(14) for an unknown instance, so only known instances can
    // be added.
    AppInstance ai = getInstance(instance);

    Autostart as = getAutostartList(ai.getHost());
    if (as.hasInstance(instance)) {
      throw new ManagerException(16);
    }
    // The cached list is changed in place before it is stored; the stored version comes back later
    // through the table-13 event.
    as.addInstance(instance);
    try {
      as.store(sendHandle);
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
  }

  // delete this instance from the autostart list
  // if it doesn't exist, we throw an exception
  public synchronized void delAutostart(String instance) throws ManagerException {
    // Removing an instance that is not on its host's list throws code 17. stopInstance calls this
    // and ignores that exception.
    AppInstance ai = getInstance(instance);

    Autostart as = getAutostartList(ai.getHost());
    if (!as.hasInstance(instance)) {
      throw new ManagerException(17);
    }
    as.delInstance(instance);
    try {
      as.store(sendHandle);
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
  }

  /**
   * Empties the host's list and stores it; for a host without a list, an empty one is stored.
   */
  public synchronized void flushAutostart(String host) throws ManagerException {
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    Autostart as = getAutostartList(host);
    as.flushAllInstances();
    try {
      as.store(sendHandle);
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
  }

  // return true if this instance is in the autostart list of its host
  public synchronized boolean isAutostart(String instance) throws ManagerException {
    AppInstance ai = getInstance(instance);
    return getAutostartList(ai.getHost()).hasInstance(instance);
  }

  // get all the known instances
  public synchronized Set getInstances() throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    return new TreeSet(knownInstances);
  }

  // return a set that contains all the instances of this host
  public synchronized Set getInstances(String host) throws ManagerException {
    // Filters knownInstances by exact host name; a known host with no instances yields an empty
    // set.
    host = checkParameter(host);
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    Set s = new TreeSet();
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance ai = (AppInstance) it.next();
      if (ai.getHost().equals(host)) {
        s.add(ai);
      }
      continue;
    }
    return s;
  }

  // search the known instances for this instance name
  public synchronized AppInstance getInstance(String instance) throws ManagerException {
    // Instance names are compared exactly after trimming; ManagerException(14) is thrown when none
    // matches.
    instance = checkParameter(instance);
    if (!isActive) {
      throw new ManagerException(34);
    }
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance i = (AppInstance) it.next();
      if (i.getInstance().equals(instance)) {
        return i;
      }
    }
    throw new ManagerException(14);
  }

  /**
   * Same scan as getInstance, but returns false instead of throwing.
   */
  public synchronized boolean isInstanceKnown(String instance) throws ManagerException {
    instance = checkParameter(instance);
    if (!isActive) {
      throw new ManagerException(34);
    }
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance i = (AppInstance) it.next();
      if (i.getInstance().equals(instance)) {
        return true;
      }
    }
    return false;
  }

  // get the states of all active instances
  public synchronized Set getActiveInstances() throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    return new TreeSet(activeInstances);
  }

  // get the states of all active instances of this host
  public synchronized Set getActiveInstances(String host) throws ManagerException {
    // Filters activeInstances by AppState host after the host passes the known-host check.
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    Set set = new TreeSet();
    for (Iterator it = activeInstances.iterator(); it.hasNext();) {
      AppState as = (AppState) it.next();
      if (as.getHost().equals(host)) {
        set.add(as);
      }
    }
    return set;
  }

  // get the state of an active instance
  public synchronized AppState getInstanceState(String instance) throws ManagerException {
    // Looks only at activeInstances, so an instance that is known but not running throws
    // ManagerException(13). sendApplicationCommand uses this as a fallback for names absent from
    // knownInstances.
    if (!isActive) {
      throw new ManagerException(34);
    }
    for (Iterator it = activeInstances.iterator(); it.hasNext();) {
      AppState as = (AppState) it.next();
      if (as.getInstance().equals(instance)) {
        return as;
      }
    }
    throw new ManagerException(13);
  }

  // return true if the instance is active
  public synchronized boolean isInstanceActive(String instance) throws ManagerException {
    // An instance counts as active when an AppState matches both its application name and its
    // instance name.
    AppInstance ai = getInstance(instance);
    for (Iterator it = activeInstances.iterator(); it.hasNext();) {
      AppState as = (AppState) it.next();
      if (as.getName().equals(ai.getName()) && as.getInstance().equals(instance)) {
        return true;
      }
    }
    return false;
  }

  // return true if an instance of the application is active
  public synchronized boolean isInstanceOfApplicationActive(String appName)
          throws ManagerException {
    appName = checkParameter(appName);
    // getApplication is called for its check: an unknown application name throws code 26 before
    // the scan. The scan itself matches AppState application names only.
    AppDesc app = getApplication(appName);
    for (Iterator it = activeInstances.iterator(); it.hasNext();) {
      AppState as = (AppState) it.next();
      if (as.getName().equals(appName)) {
        return true;
      }
    }
    return false;
  }

  // the instance must be known, not already active, its host active,
  // and it must be startable on that host (unique applications only once)
  // We send a message to the host because it manages the instance
  public synchronized void startInstance(String instance, boolean autostart)
          throws ManagerException {
    // Checks run in this order: known (14), not already active (12), host active (21), then
    // membership in getStartableInstances (15 otherwise).
    AppInstance ai = getInstance(instance);
    if (isInstanceActive(instance)) {
      throw new ManagerException(12);
    }
    if (!isHostActive(ai.getHost())) {
      throw new ManagerException(21);
    }
    Set s = getStartableInstances(ai.getHost());
    for (Iterator it = s.iterator(); it.hasNext();) {
      AppInstance ai2 = (AppInstance) it.next();
      if (ai2.getInstance().equals(instance)) {
        if (operLog != null) {
          operLog.instance(ai.getName(), ai.getHost(), ai.getInstance(), 4);
        }
        // With autostart, the only write is the host's autostart list and no direct start command
        // is sent here. Otherwise the host receives command -2 at "//host/", with the instance
        // name as its parameter.
        if (autostart) {
          addAutostart(instance);
        } else {
          sendHostCommand(ai.getHost(), -2, instance);
        }
        return;
      }
    }
    throw new ManagerException(15);
  }

  // stop the instance and send a message to the correct host corresponding to the instance
  public synchronized void stopInstance(String instance, boolean restart)
          throws ManagerException {
    // Requires the instance to be active (13) and its application to be controlled (28).
    AppInstance ai = getInstance(instance);
    if (!isInstanceActive(instance)) {
      throw new ManagerException(13);
    }
    if (!getApplication(ai.getName()).isControlled()) {
      throw new ManagerException(28);
    }
    // A plain stop also takes the instance off autostart; a restart keeps it there.
    if (!restart) {
      try {
        delAutostart(instance);
      } catch (ManagerException e) {
        // the instance was not an autostart, ignore exception
      }
    }
    if (operLog != null) {
      operLog.instance(ai.getName(), ai.getHost(), instance, 5);
    }
    // The host gets -4 for a restart or -3 for a stop. The instance itself then gets -3 at its own
    // address "app/instance/".
    sendHostCommand(ai.getHost(), restart ? -4 : -3, instance);
    // also send the command to the instance itself
    sendApplicationCommand(instance, -3);
    if (restart && operLog != null) {
      operLog.instance(ai.getName(), ai.getHost(), instance, 4);
    }
  }

  // get all startable instances of this host
  public synchronized Set getStartableInstances(String host) throws ManagerException {
    // The host must be active (21). Each candidate then has to pass the state, activity and
    // uniqueness filters below.
    host = checkParameter(host);
    if (!isHostActive(host)) {
      throw new ManagerException(21);
    }
    Set set = new TreeSet();
    for (Iterator it = getInstances(host).iterator(); it.hasNext();) {
      AppInstance ai = (AppInstance) it.next();
      // Only instances in state 2 qualify; createInstance, updateInstance and triggerUpgrade set
      // states 1 and 2.
      if (ai.getState() != 2) {
        continue;
      }
      if (isInstanceActive(ai.getInstance())) {
        continue;
      }
      // For an application marked unique, no instance is startable while any instance of it runs
      // on any host, because isInstanceOfApplicationActive does not filter by host.
      if (getApplication(ai.getName()).isUnique() && isInstanceOfApplicationActive(ai.getName())) {
        continue;
      }
      set.add(ai);
    }
    return set;
  }

  /**
   * Validation order: host known (18), application known (26) and controlled (28), sudo allowed
   * (29), name format (10, 31, 32), name unused (11). Properties are written before the instance
   * record, so a failure leaves no instance record behind; the properties written so far are
   * removed.
   */
  public synchronized AppInstance createInstance(String host, String appName, String instance,
          boolean useSudo) throws ManagerException {
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    AppDesc app = getApplication(appName);
    if (!app.isControlled()) {
      throw new ManagerException(28);
    }
    if (useSudo && !app.canSudo()) {
      throw new ManagerException(29);
    }
    instance = checkInstanceName(instance);

    if (isInstanceKnown(instance)) {
      throw new ManagerException(11);
    }

    // create all default property for this application Instance .
    try {
      createInstanceProperties(appName, instance);
    } catch (Exception ex) {
      removeInstanceProperties(appName, instance);
      throw new ManagerException(34);
    }
    AppInstance ai = new AppInstance(host, appName, instance, useSudo);
    // State 1 means deployment is needed, 2 means it is not. For example, if host h1 already has a
    // "mail" instance in state 2, a new "mail" instance on h1 starts in state 2 and is startable
    // at once.
    ai.setState(isDeploymentNeeded(host, appName) ? 1 : 2);
    try {
      ai.store(sendHandle);
    } catch (Exception ex) {
      removeInstanceProperties(appName, instance);
      throw new ManagerException(34);
    }

    if (operLog != null) {
      operLog.instance(appName, host, instance, 0);
    }
    // The pause gives up the lock on this, so that the event thread can apply the new instance
    // entry meanwhile.
    try {
      wait(500);
    } catch (Exception ex) {
    }
    // The returned object is the local one; the cached copy created by the table-16 event is a
    // different object.
    return ai;
  }

  // the destroy of instance and all correspond properties
  public synchronized void destroyInstance(String instance) throws ManagerException {
    // Order: refuse if active (12), drop from autostart, delete the instance record, then delete
    // its private values.
    instance = checkParameter(instance);

    AppInstance ai = getInstance(instance);
    if (isInstanceActive(instance)) {
      throw new ManagerException(12);
    }
    if (isAutostart(instance)) {
      delAutostart(instance);
    }
    try {
      ai.remove(sendHandle);
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
    // Failures while deleting values are ignored inside removeInstanceProperties.
    removeInstanceProperties(ai.getName(), instance);
    if (operLog != null) {
      operLog.instance(ai.getName(), ai.getHost(), ai.getInstance(), 1);
    }
  }

  // change the host and/or the instance name of one instance
  public synchronized void updateInstance(String instance, String newHost, String newInstance)
          throws ManagerException {
    // getApplication is called for its check only: an instance of an unknown application throws
    // code 26.
    AppInstance ai = getInstance(instance);
    getApplication(ai.getName());
    if (newHost.equals(ai.getHost()) && newInstance.equals(ai.getInstance())) { // no difference
      return;
    }
    if (isInstanceActive(instance)) {
      throw new ManagerException(12);
    }
    if (!newHost.equals(ai.getHost()) && !isHostKnown(newHost)) {
      throw new ManagerException(18);
    }
    boolean isAutostart = false;
    // The host may change without a rename; only a rename moves autostart membership and private
    // values.
    if (!newInstance.equals(ai.getInstance())) { // renaming instance
      newInstance = checkInstanceName(newInstance);

      if (isInstanceKnown(newInstance)) {
        throw new ManagerException(11);
      }

      // remove it from autostart and reinstall the new instance

      if (isAutostart(instance)) {
        delAutostart(instance);
        isAutostart = true;
      }
      // we reinstall all private property value with new instance name

      for (Iterator it = getPrivateProperties(ai.getName()).iterator(); it.hasNext();) {
        // Each private value is written under the new name before the old one is deleted; renaming
        // "m1" to "m2" for "mail" copies "mail/m1/port" to "mail/m2/port". getPrivatePropertyValue
        // throws code 1 if a value is missing.
        PropDesc desc = (PropDesc) it.next();
        PropValue oldVal = getPrivatePropertyValue(ai.getName(), ai.getInstance(), desc.getName());
        PropValue val = new PropValue(ai.getName(), newInstance, desc.getName(),
                oldVal.getValue());
        try {
          val.store(sendHandle);
          oldVal.remove(sendHandle);
        } catch (Exception ex) {
          ex.printStackTrace();
          throw new ManagerException(34);
        }
      }
    }
    // The old object is dropped from the cache at once; the replacement arrives later as a
    // table-16 event.
    knownInstances.remove(ai);
    // The new record keeps the application name and sudo flag, and its state is recomputed for the
    // new host.
    AppInstance newAi = new AppInstance(newHost, ai.getName(), newInstance, ai.useSudo());
    newAi.setState(isDeploymentNeeded(newHost, ai.getName()) ? 1 : 2);
    try {
      ai.remove(sendHandle);
      newAi.store(sendHandle);
      if (operLog != null) {
        if (!newHost.equals(ai.getHost())) {
          operLog.instance(ai.getName(), ai.getHost(), ai.getInstance() + ": " + ai.getHost()
                  + " ==>" + newHost, 8);
        }
        if (!newInstance.equals(ai.getInstance())) {
          operLog.instance(ai.getName(), ai.getHost(), ai.getInstance() + " ==>" + newInstance,
                  3);
        }
      }
      if (isAutostart) {
        addAutostart(newInstance);
      }
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
  }

  // Update instance GroupName in database
  public synchronized boolean updateInstanceGroupName(String instance, String groupName)
          throws ManagerException {
    // The cached AppInstance is changed in place and then stored.
    AppInstance ai = getInstance(instance);
    if (ai != null) {
      ai.setGroupName(groupName);
      try {
        ai.store(sendHandle);
      } catch (Exception ex) {
        throw new ManagerException(34);
      }
      return true;
    }
    return false;
  }

  // Get all the Instance Groups which have instance(s)
  public synchronized Set getAllInstanceGroup() {
    // Collects distinct non-empty group names with their case kept, so groups "Alpha" and "alpha"
    // give two names. isActive is not checked; it reads whatever is cached.
    Set grouplist = new TreeSet();
    Set<AppInstance> instances = this.knownInstances;
    if (instances != null) {
      for (Iterator it = instances.iterator(); it.hasNext();) {
        AppInstance ai = (AppInstance) it.next();
        if (ai.getGroupName() != null && !ai.getGroupName().equalsIgnoreCase("")) {
          if (!grouplist.contains(ai.getGroupName())) {
            grouplist.add(ai.getGroupName());
          }
        }
      }
    }
    return grouplist;
  }

  // Get all instances in one specified Group
  public synchronized Set getAllInstanceByGroup(String groupName) {
    // Group matching here ignores case; a null name gives an empty set.
    Set aiSet = new TreeSet();
    if (groupName != null) {
      Set allInstances = this.knownInstances;
      if (allInstances != null) {
        for (Iterator itor = allInstances.iterator(); itor.hasNext();) {
          AppInstance ai = (AppInstance) itor.next();
          if (ai.getGroupName() != null && !ai.getGroupName().equalsIgnoreCase("")
                  && ai.getGroupName().equalsIgnoreCase(groupName)) {
            aiSet.add(ai);
          }
        }
      }
    }
    return aiSet;
  }

  // Get application name for the group
  public synchronized String getGroupForApplication(String groupName) {
    // Returns the application of the first instance, in set order, whose group matches ignoring
    // case, or null when none matches.
    String appName = null;
    for (Iterator itor = this.knownInstances.iterator(); itor.hasNext();) {
      AppInstance ai = (AppInstance) itor.next();
      if (ai.getGroupName() != null && ai.getGroupName().equalsIgnoreCase(groupName)) {
        appName = ai.getName();
        break;
      }
    }
    return appName;
  }

  /**
   * Not synchronized itself; it takes the lock through getAllInstanceGroup. The argument is
   * trimmed but matched with case: with a group "Alpha", " Alpha " returns true and "alpha" false,
   * although getAllInstanceByGroup("alpha") finds its instances.
   */
  public boolean isGroupExit(String groupName) {
    if (groupName == null || groupName.equalsIgnoreCase("")) {
      return false;
    }
    Set grouplist = getAllInstanceGroup();
    if (grouplist != null && grouplist.contains(groupName.trim())) {
      return true;
    }
    return false;
  }

  /**
   * Matches instance names ignoring case; returns null when none matches or instName is null.
   */
  public synchronized String getGroupNameByInstanceName(String instName) {
    for (Iterator itor = this.knownInstances.iterator(); itor.hasNext();) {
      AppInstance ai = (AppInstance) itor.next();
      if (instName != null && ai.getInstance() != null) {

        if (!ai.getInstance().equalsIgnoreCase("") && ai.getInstance().equalsIgnoreCase(instName)) {

          return ai.getGroupName();
        }
      }
    }
    return null;
  }

  // Get all Instance(s) belonging to the same Group as instName
  public Set getAllGroupInstancesByInstance(String instName) {
    // An unknown instance gives a null group, and getAllInstanceByGroup(null) returns an empty
    // set.
    String groupName = this.getGroupNameByInstanceName(instName);
    return getAllInstanceByGroup(groupName);
  }

  /**
   * Matches application names ignoring case. Before initialization getInstances throws; the
   * exception is printed and the empty set is returned.
   */
  public Set getInstancesByAppName(String appName) {
    Set aiSet = new TreeSet();
    try {
      Set allInstances = this.getInstances();
      if (allInstances != null) {
        for (Iterator itor = allInstances.iterator(); itor.hasNext();) {
          AppInstance ai = (AppInstance) itor.next();
          if (ai.getName().equalsIgnoreCase(appName)) {
            aiSet.add(ai);
          }
        }
      }
    } catch (ManagerException me) {
      me.printStackTrace();
    }
    return aiSet;
  }

  /**
   * Clears each member's group by storing an empty group name; a failure for one instance is
   * printed and the rest continue.
   */
  public boolean removeAllInstanceGroupName(String groupName) {
    if (groupName != null) {
      Set instSet = this.getAllInstanceByGroup(groupName);
      if (instSet != null) {
        for (Iterator itor = instSet.iterator(); itor.hasNext();) {
          AppInstance ai = (AppInstance) itor.next();
          try {
            updateInstanceGroupName(ai.getInstance(), "");
          } catch (ManagerException me) {
            me.printStackTrace();
          }
        }
        return true;
      } else {
        return true;
      }
    }
    return true;
  }

  // check the instance Name with good format
  private String checkInstanceName(String instance) throws ManagerException {
    // checkParameter rejects null and blank names with code 0 and trims the rest.
    instance = checkParameter(instance);
    if (instance.equals("")) {
      throw new ManagerException(10);
    }
    // "DEFAULT" is refused because "app/DEFAULT/name" keys hold the application's default group
    // values.
    if (instance.equals("DEFAULT")) { // name forbidden for instance
      throw new ManagerException(31);
    }
    if (instance.equals(FASTCACHE_INSTNAME)) {
      throw new ManagerException(32);
    }
    byte[] bytes = instance.getBytes();
    for (int i = 0; i < bytes.length; i++) {
      byte b = bytes[i];
      // Only ASCII letters, digits and underscore pass: "web_1" is accepted, while "web-1" and
      // "web.1" throw code 10. Non-ASCII characters encode to bytes outside these ranges and are
      // refused.
      if ((b >= '0' && b <= '9') || (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b == '_')) {
        continue;
      }
      throw new ManagerException(10);
    }
    return instance;
  }

  // an upgrade request came from the database:
  // flag all the instances of the application as needing an upgrade
  private void handleUpgradeRequest(String appName) {
    // The key arrives as "/app"; dropping the first character gives the application name compared
    // with each instance.
    String s = appName.substring(1);
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance i = (AppInstance) it.next();
      if (!i.getName().equals(s)) {
        continue;
      }
      // Each matching instance is flagged and stored. Store failures are ignored, so an instance
      // may stay unflagged in the database. This runs under the event thread's lock.
      i.setNeedUpgrade(true);
      try {
        i.store(sendHandle);
      } catch (Exception ex) {
      }
    }
  }

  // get all the name of application that be upgraded
  public synchronized Set getUpgradeList() {
    // Application names with at least one flagged instance; the TreeSet keeps each name once.
    Set set = new TreeSet();
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance ai = (AppInstance) it.next();
      if (!ai.needUpgrade()) {
        continue;
      }
      set.add(ai.getName());
    }
    return set;
  }

  // get all the host that need upgrade
  public synchronized Set getUpgradeHosts(String appName) throws ManagerException {
    // Collects the hosts that hold a flagged instance of this application.
    if (!isActive) {
      throw new ManagerException(34);
    }
    appName = checkParameter(appName);
    Set set = new TreeSet();
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance ai = (AppInstance) it.next();
      if (!ai.needUpgrade() || !ai.getName().equals(appName)) {
        continue;
      }
      set.add(ai.getHost());
    }
    return set;
  }

  // update all pxlets all hosts
  public synchronized void triggerUpgrade() throws ManagerException {
    // Upgrades every application in the upgrade list; the first exception stops the loop.
    Set set = getUpgradeList();
    for (Iterator it = set.iterator(); it.hasNext();) {
      String old = (String) it.next();
      triggerUpgrade(old);
    }
  }

  // trigger an upgrade for a pxlet .. all its instances ...
  public synchronized void triggerUpgrade(String appName) throws ManagerException {
    // A null application means all applications.
    if (appName == null) {
      triggerUpgrade();
    } else {
      Set set = getUpgradeHosts(appName);
      for (Iterator it = set.iterator(); it.hasNext();) {
        String old = (String) it.next();
        triggerUpgrade(appName, old);
      }
    }
  }

  // trigger an upgrade for a pxlet on one host
  public synchronized void triggerUpgrade(String appName, String host) throws ManagerException {
    // changed records whether any instance was reset; if none was, ManagerException(34) is thrown.
    // A null host falls back to every host of the application, so triggerUpgrade(null, null) ends
    // in triggerUpgrade() for all.
    boolean changed = false;
    if (host == null) {
      triggerUpgrade(appName);
    } else {
      if (!isHostKnown(host)) {
        throw new ManagerException(18);
      }
      AppDesc app = getApplication(appName);
      Set set = getInstances(host);
      for (Iterator it = set.iterator(); it.hasNext();) {
        AppInstance ai = (AppInstance) it.next();
        if (!ai.getName().equals(appName) || !ai.needUpgrade()) {
          continue;
        }
        changed = true;
        // The flag is cleared and state 1 is set, which also keeps the instance out of
        // getStartableInstances until its state is 2 again.
        ai.setNeedUpgrade(false);
        ai.setState(1);
        try {
          ai.store(sendHandle);
          if (operLog != null) {
            operLog.instance(appName, host, ai.getInstance(), 2);
          }
        } catch (Exception ex) {
          throw new ManagerException(34);
        }
      }
      if (!changed) {
        throw new ManagerException(34);
      }
    }
  }

  // deployment is needed unless an instance of the application on this host
  // is already deployed or waiting to be deployed
  private boolean isDeploymentNeeded(String host, String app) {
    // Example: with a "mail" instance on h1 in state 1, another "mail" on h1 needs no deployment,
    // while h2 with no "mail" instance does. Instances in any other state do not count.
    for (Iterator it = knownInstances.iterator(); it.hasNext();) {
      AppInstance i = (AppInstance) it.next();
      if (!i.getName().equals(app)) {
        continue;
      }
      if (!i.getHost().equals(host)) {
        continue;
      }
      if (i.getState() == 2 || i.getState() == 1) {
        return false;
      }
    }
    return true;
  }

  // Property methods

  // get all the name of knowModules
  public synchronized Set getConfigurableModules() throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    // Returns a copy of the module names.
    return new TreeSet(knownModules);
  }

  // check the module is known
  public synchronized boolean isModuleKnown(String module) throws ManagerException {
    module = checkParameter(module);
    if (!isActive) {
      throw new ManagerException(34);
    }
    return knownModules.contains(module);
  }

  // return a Set that contains the public properties of
  // this module name
  public synchronized Set getPublicProperties(String module) throws ManagerException {
    module = checkParameter(module);
    return getProperties(module, false);
  }

  // return a Set that contains the private properties of
  // this module name
  public synchronized Set getPrivateProperties(String module) throws ManagerException {
    module = checkParameter(module);
    return getProperties(module, true);
  }

  // return a set that contains the properties of
  // this module name depending on the private flag
  private Set getProperties(String module, boolean isPrivate) throws ManagerException {
    // Scans every descriptor; both the module name and the private flag must match.
    if (!isActive) {
      throw new ManagerException(34);
    }
    Set set = new TreeSet();
    for (Iterator it = knownProperties.iterator(); it.hasNext();) {
      PropDesc desc = (PropDesc) it.next();
      if (!desc.getModule().equals(module)) {
        continue;
      }
      if (desc.isPrivate() != isPrivate) {
        continue;
      }
      set.add(desc);
    }
    return set;
  }

  // test if public property exist for this module name
  public synchronized boolean hasPublicProperties(String module) throws ManagerException {
    module = checkParameter(module);
    return hasProperties(module, false);
  }

  // test if private property exist for this module name
  public synchronized boolean hasPrivateProperties(String module) throws ManagerException {
    module = checkParameter(module);
    return hasProperties(module, true);
  }

  // return true if this module has a property
  // depending on the private flag
  private boolean hasProperties(String module, boolean isPrivate) throws ManagerException {
    // Stops at the first match, like getProperties but without building a set.
    if (!isActive) {
      throw new ManagerException(34);
    }
    for (Iterator it = knownProperties.iterator(); it.hasNext();) {
      PropDesc desc = (PropDesc) it.next();
      if (!desc.getModule().equals(module)) {
        continue;
      }
      if (desc.isPrivate() != isPrivate) {
        continue;
      }
      return true;
    }
    return false;
  }

  // return the public property descriptor of this module.
  public synchronized PropDesc getPublicProperty(String module, String property)
          throws ManagerException {
    module = checkParameter(module);
    property = checkParameter(property);
    return getProperty(module, property, false);
  }

  // return the private property descriptor of this module.
  public synchronized PropDesc getPrivateProperty(String module, String property)
          throws ManagerException {
    module = checkParameter(module);
    property = checkParameter(property);
    return getProperty(module, property, true);
  }

  // find the property descriptor of this module, throws if not found
  private PropDesc getProperty(String module, String property, boolean isPrivate)
          throws ManagerException {
    // Returns the first descriptor in set order matching module, name and private flag;
    // ManagerException(1) otherwise.
    if (!isActive) {
      throw new ManagerException(34);
    }
    for (Iterator it = knownProperties.iterator(); it.hasNext();) {
      PropDesc desc = (PropDesc) it.next();
      if (!desc.getModule().equals(module)) {
        continue;
      }
      if (!desc.getName().equals(property)) {
        continue;
      }
      if (desc.isPrivate() != isPrivate) {
        continue;
      }
      return desc;
    }
    throw new ManagerException(1);
  }

  // get specify public property value
  public synchronized PropValue getPublicPropertyValue(String module, String property)
          throws ManagerException {
    module = checkParameter(module);
    property = checkParameter(property);
    return getPropertyValue(module, null, property);
  }

  public synchronized PropValue getPrivatePropertyValue(String module, String instance,
          String property) throws ManagerException {
    module = checkParameter(module);
    instance = checkParameter(instance);
    property = checkParameter(property);
    return getPropertyValue(module, instance, property);
  }

  // get the property value from propertyValues, throws if not found
  private PropValue getPropertyValue(String module, String instance, String property)
          throws ManagerException {
    if (!isActive) {
      throw new ManagerException(34);
    }
    // Builds the cache key: "/module/property" for a public value (instance null) and
    // "module/instance/property" for a private one. Module "mail", instance "m1" and property
    // "port" give "mail/m1/port". A missing value throws code 1.
    StringBuffer key = new StringBuffer();
    if (instance == null) {
      key.append('/');
      key.append(module);
    } else {
      key.append(module);
      key.append('/');
      key.append(instance);
    }
    key.append('/');
    key.append(property);
    PropValue pv = (PropValue) propertyValues.get(key.toString());
    if (pv == null) {
      throw new ManagerException(1);
    }
    return pv;

  }

  // create a instance property with default setting
  private void createInstanceProperties(String app, String instance) throws ManagerException {
    // Each private descriptor of the application gets a value for the new instance, taken from the
    // DEFAULT group when one exists and from the descriptor otherwise. The first failed store
    // stops the loop with code 34, and createInstance then removes what was written.
    for (Iterator it = knownProperties.iterator(); it.hasNext();) {
      PropDesc desc = (PropDesc) it.next();
      if (!desc.getModule().equals(app)) {
        continue;
      }
      if (!desc.isPrivate()) {
        continue;
      }
      StringBuffer key = new StringBuffer();
      key.append(app);
      key.append('/');
      key.append("DEFAULT");
      key.append('/');
      key.append(desc.getName());
      PropValue defVal = (PropValue) propertyValues.get(key.toString());
      Object value = (defVal == null) ? desc.getDefaultValue() : defVal.getValue();
      PropValue val = new PropValue(app, instance, desc.getName(), value);
      try {
        val.store(sendHandle);
      } catch (Exception ex) {
        throw new ManagerException(34);
      }
    }
  }

  // delete a instance property for application name
  private void removeInstanceProperties(String app, String instance) {
    // Deletes "app/instance/name" from table 4 for each private descriptor; the cache drops those
    // values when the deletion events arrive.
    for (Iterator it = knownProperties.iterator(); it.hasNext();) {
      PropDesc desc = (PropDesc) it.next();
      if (!desc.getModule().equals(app)) {
        continue;
      }
      if (!desc.isPrivate()) {
        continue;
      }
      StringBuffer key = new StringBuffer();
      key.append(app);
      key.append('/');
      key.append(instance);
      key.append('/');
      key.append(desc.getName());
      try {
        sendHandle.remove(4, key.toString().getBytes());
      } catch (Exception ex) {
      }
    }
  }

  // view private propertyValue
  public void viewPrivatePropertyValue(String module, String instance, String property) {
    viewPropertyValue(module, instance, property);
  }

  // view public propertyValue
  public void viewPublicPropertyValue(String module, String property) {
    viewPropertyValue(module, null, property);
  }

  /**
   * Records a view of a value in the operation log; instance null means a public property. For the
   * two special property names, the shown value is replaced with data loaded by MMSVASInfo. A
   * missing descriptor or value is printed and nothing is logged.
   */
  private synchronized void viewPropertyValue(String module, String instance, String property) {
    try {
      PropDesc pd = this.getProperty(module, property, (instance == null) ? false : true);
      PropValue pv = this.getPropertyValue(module, instance, property);
      if (property.equalsIgnoreCase("pxlet.0.mms.vas.definitions")) { // special property
        pv.setValue(MMSVASInfo.loadAllSpInfo(sendHandle));
      }
      if (property.equalsIgnoreCase("pxlet.0.mms.service.info")) { // special property
        pv.setValue(MMSVASInfo.loadAllServiceInfo(sendHandle));
      }
      if (operLog != null) {
        operLog.property(module, 0, property, pd.getTitle(), pv.getValue()
                .toString(), null);
      }
    } catch (ManagerException me) {
      me.printStackTrace();
    }
  }

  // set all the default property values for one instance with current values
  public synchronized void setDefaultInstanceProperties(String instance) throws ManagerException {
    // Copies each of the instance's current private values into the application's DEFAULT group,
    // which createInstanceProperties later copies into new instances. A missing value throws code
    // 34, and groups stored before it stay written.
    instance = checkParameter(instance);
    AppInstance ai = getInstance(instance);

    for (Iterator it = knownProperties.iterator(); it.hasNext();) {
      PropDesc pd = (PropDesc) it.next();
      String app = pd.getModule();
      if (!app.equals(ai.getName()) || !pd.isPrivate()) {
        continue;
      }
      StringBuffer key = new StringBuffer();
      key.append(app);
      key.append('/');
      key.append(instance);
      key.append('/');
      key.append(pd.getName());
      PropValue pv = (PropValue) propertyValues.get(key.toString());
      if (pv == null) {
        throw new ManagerException(34);
      }
      PropValue val = new PropValue(pd.getModule(), "DEFAULT", pd.getName(), pv
              .getValue());
      try {
        val.store(sendHandle);
      } catch (Exception ex) {
        throw new ManagerException(34);
      }
    }
  }

  public synchronized PropValue updatePublicPropertyValue(String module, String property,
          Object value) throws ManagerException {
    module = checkParameter(module);
    property = checkParameter(property);
    return updatePropertyValue(module, null, property, value);
  }

  public synchronized PropValue updatePrivatePropertyValue(String module, String instance,
          String property, Object value) throws ManagerException {
    module = checkParameter(module);
    instance = checkParameter(instance);
    property = checkParameter(property);

    return updatePropertyValue(module, instance, property, value);
  }

  private PropValue updatePropertyValue(String module, String instance, String property,
          Object value) throws ManagerException {
    // A null instance selects a public descriptor and a non-null one a private descriptor. An
    // unknown property or missing value throws code 1 before any validation.
    PropDesc desc = getProperty(module, property, (instance == null) ? false : true);
    PropValue current = getPropertyValue(module, instance, property);
    Object old;

    // Validation normalizes the value (trimming, list tokens); the validator below and the store
    // both see the normalized value.
    value = validatePropertyValue(desc, value);

    // Any validation class name other than "none" is instantiated on every update. A validator
    // returns null to accept; any other string becomes the exception message.
    if (!desc.getValidationClass().equalsIgnoreCase("none")) {
      Object validator = null;
      try {
        // The class is loaded with the class loader that loaded PropDesc; a failure to instantiate
        // it becomes code 25.
        validator = Beans.instantiate(desc.getClass().getClassLoader(), desc
                .getValidationClass());
      } catch (Exception ex) {
        throw new ManagerException(25);
      }

      String s = null;
      if (validator instanceof PropValInterface) {
        s = ((PropValInterface) validator).isValueValid(module, instance, property, value);
      } else if (desc.getType() != 9) {
        // The older interface receives strings, so this branch is skipped for type-9 table values.
        s = ((alcatel.tess.hometop.gateways.mgmt.manager.PropValInterface) validator).isValueValid(
                module, instance, desc.isPrivate(), property, (String) current.getValue(),
                (String) value);
      }
      if (s != null) {
        throw new ManagerException(s);
      }
    }
    // special properties are saved through MMSVASInfo only
    if (property.equalsIgnoreCase("pxlet.0.mms.vas.definitions")) {
      // The two special properties are stored through MMSVASInfo and the cached value is returned
      // unchanged, so nothing is logged for them here.
      MMSVASInfo.saveAllSpInfo(sendHandle, value.toString());
      return current;
    }
    if (property.equalsIgnoreCase("pxlet.0.mms.service.info")) {
      MMSVASInfo.saveAllServiceInfo(sendHandle, value.toString());
      return current;
    }
    if (operLog != null) {
      operLog.property(module, 1, property, desc.getTitle(),
              value.toString(), current.getValue().toString());
    }
    old = current.getValue();
    // The cached value changes before the store, so the caller gets the new value at once; if the
    // store fails, the old value is put back.
    current.setValue(value);
    try {
      current.store(sendHandle);
    } catch (Exception ex) {
      current.setValue(old);
      throw new ManagerException(34);
    }
    return current;
  }

  private Object validatePropertyValue(PropDesc desc, Object value) throws ManagerException {
    // Null is refused with code 3 for every type.
    if (value == null) {
      throw new ManagerException(3);
    }
    // table values
    if (desc.getType() == 9) {
      // Type-9 values must be TableValue objects whose shape fits the descriptor's rows and
      // columns (code 4 otherwise). All other types need a String.
      if (!(value instanceof TableValue)) {
        throw new ManagerException(3);
      }
      if (!((TableValue) value).validate(desc.getRows(), desc.getColumns())) {
        throw new ManagerException(4);
      }
      return value;
    }

    if (!(value instanceof String)) {
      throw new ManagerException(3);
    }
    String s = ((String) value).trim();
    // An empty or blank string skips the type checks and is stored as "" unless the property is
    // required (code 2).
    if (s.equals("")) {
      if (desc.isRequired()) {
        throw new ManagerException(2);
      }
      return s;
    }

    switch (desc.getType()) {
      // Type-3 strings must parse as int (code 7) and lie within min..max inclusive; with bounds
      // 1..10, "12" fails with code 9 and "10" passes.
      case 3:
        int num = 0;
        try {
          num = Integer.parseInt(s);
        } catch (Exception ex) {
          throw new ManagerException(7);
        }
        if (num < desc.getMinValue() || num > desc.getMaxValue()) {
          throw new ManagerException(9);
        }
        break;
      // Type 0 is accepted when InetAddress.getByName succeeds, which for a host name can mean a
      // DNS lookup while the lock is held.
      case 0:
        try {
          InetAddress.getByName(s);
        } catch (Exception ex) {
          throw new ManagerException(6);
        }
        break;
      // Types 4 and 5 are whitespace-separated lists. Every token must be a valid entry, and the
      // result is rejoined with single spaces, so "  a   b " becomes "a b".
      case 4:
      case 5:
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(s);
        while (st.hasMoreElements()) {
          String tok = st.nextToken();
          if (!desc.isValidListEntry(tok)) {
            throw new ManagerException(5);
          }
          sb.append(tok);
          sb.append(' ');
        }
        s = sb.toString().trim();
        break;
      // Type 6 is a single entry; "Undefined" clears it to "" unless the property is required.
      case 6:
        if (!s.equals("Undefined")) {
          if (!desc.isValidListEntry(s)) {
            throw new ManagerException(5);
          }
        } else {
          if (desc.isRequired()) {
            throw new ManagerException(2);
          }
          s = "";
        }
    }
    return s;
  }

  /**
   * Writes the "//DONE" marker key into table 4. The event thread skips that key, so it never
   * enters propertyValues.
   */
  public void doneWithProperties() throws ManagerException {
    try {
      sendHandle.update(4, "//DONE".getBytes(), null,
              Integer.MAX_VALUE, true);
    } catch (Exception ex) {
      throw new ManagerException(34);
    }
  }

  /**
   * Not synchronized, so during the stop wait below the lock is free between isHostActive calls
   * and the event thread can record the host's removal. Either step can run alone; with both, the
   * host must stop before the restart.
   */
  public void monitorControl(String host, boolean stop, boolean start) throws ManagerException {
    host = checkParameter(host);
    if (!isHostKnown(host)) {
      throw new ManagerException(18);
    }
    int idx = 0;
    if (stop) {
      if (!isHostActive(host)) {
        throw new ManagerException(21);
      }
      // Command -1 goes to "//host/" without parameters.
      sendHostCommand(host, -1, null);
      if (operLog != null) {
        operLog.host(host, 3);
      }
      if (start) {
        // Polls every 200 ms for up to 10 s, about 50 checks, and throws code 22 if the host still
        // appears active.
        int time = 0;
        while (true) {
          try {
            Thread.sleep(200);
          } catch (Exception ex) {
          }
          time += 200;
          if (time >= 10000) {
            throw new ManagerException(22);
          }
          // isHostActive throws code 18 if the host has become unknown in the meantime.
          if (!isHostActive(host)) {
            break;
          }
        }
      }
    }
    if (start) {
      // Starting a host that is still active fails with code 20.
      if (isHostActive(host)) {
        throw new ManagerException(20);
      }
      // ssh gets the host after "--", so a name starting with '-' is not read as an option. The
      // remote command is the start script followed by the quoted host name; host "h1" gives "...
      // startMonitor.sh 'h1'".
      String[] cmd = new String[] { "ssh", "--", host,
          monitorStartCmd.trim() + " " + quoteShellArgument(host) };
      Process p = null;
      try {
        // A non-null environment array replaces the whole environment of the ssh process with the
        // single INSTALL_DIR entry.
        p = Runtime.getRuntime().exec(cmd, this.monitorEnv);
        InputStream stdin = p.getInputStream();
        boolean printNewline = false;
        // Standard output is copied byte by byte to System.out until the process closes it, then
        // standard error the same way. A newline is added after non-empty output.
        while ((idx = stdin.read()) != -1) {
          System.out.print((char) idx);
          printNewline = true;
        }
        if (printNewline) {
          System.out.println();
        }
        stdin = p.getErrorStream();
        printNewline = false;
        while ((idx = stdin.read()) != -1) {
          System.out.print((char) idx);
          printNewline = true;
        }
        if (printNewline) {
          System.out.println();
        }
        // A non-zero exit status, or any error while running, becomes ManagerException(24). The 24
        // thrown here is itself caught below and rethrown as 24.
        if ((idx = p.waitFor()) != 0) {
          throw new ManagerException(24);
        }
      } catch (Exception ex) {
        throw new ManagerException(24);
      } finally {
        // The streams are closed and the process is destroyed in every case, including success.
        if (p != null) {
          try {
            p.getOutputStream().close();
          } catch (Exception e) {
          }
          try {
            p.getInputStream().close();
          } catch (Exception e) {
          }
          try {
            p.getErrorStream().close();
          } catch (Exception e) {
          }
          p.destroy();
        }
      }
      if (operLog != null) {
        operLog.host(host, 2);
      }
    }
  }

  // quote a single argument for the remote shell
  private static String quoteShellArgument(String arg) {
    // Wraps the argument in single quotes and turns each embedded quote into '\'' ; for example
    // a'b becomes 'a'\''b', which a POSIX shell reads back as a'b.
    return "'" + arg.replace("'", "'\\''") + "'";
  }

  // this method sends a message (command send) to the correct host
  private void sendHostCommand(String host, int command, String instance) throws ManagerException {
    // Host messages go to "//host/", so host "h1" gives "//h1/". When an instance is given, it is
    // the single string parameter.
    StringBuffer buffer = new StringBuffer();
    buffer.append('/');
    buffer.append('/');
    buffer.append(host);
    buffer.append('/');
    String[] params = null;
    if (instance != null) {
      params = new String[1];
      params[0] = instance;
    }
    sendCommand(buffer, command, params, null);
  }

  // send a message to an application instance
  public void sendApplicationCommand(String instance, int command) throws ManagerException {
    // The short overloads wrap one string or one int into the parameter arrays; all of them end in
    // the four-argument form.
    sendApplicationCommand(instance, command, null, null);
  }

  public void sendApplicationCommand(String instance, int command, String instance2)
          throws ManagerException {
    String[] params = null;
    if (instance2 != null) {
      params = new String[1];
      params[0] = instance2;
    }
    sendApplicationCommand(instance, command, params, null);
  }

  public void sendApplicationCommand(String instance, int command, int prop) throws ManagerException {
    int[] values = new int[1];
    values[0] = prop;
    sendApplicationCommand(instance, command, null, values);
  }

  public void sendApplicationCommand(String instance, int command, String[] sParams, int[] iParams)
          throws ManagerException {
    AppState desc = null;
    // The application name is looked up in knownInstances first and, for names not there, in
    // activeInstances. If neither has it, getInstanceState's code 13 propagates.
    instance = checkParameter(instance);
    String appName = null;
    try {
      AppInstance inst = getInstance(instance);
      appName = inst.getName();
    } catch (ManagerException m) {
      // not a known instance: fall back on the active instance state
      desc = getInstanceState(instance);
      appName = desc.getName();
    }
    // Destination "app/instance/": application "mail" and instance "m1" give "mail/m1/".
    StringBuffer dest = new StringBuffer();
    dest.append(appName);
    dest.append('/');
    dest.append(instance);
    dest.append('/');
    sendCommand(dest, command, sParams, iParams);
  }

  // send the message to the right destination
  private void sendCommand(StringBuffer dest, int command, String[] sParams, int[] iParams)
          throws ManagerException {
    try {
      Message message = null;
      // Without parameters no CoreMessage is attached. Any Throwable while building or sending
      // becomes ManagerException(34).
      if (sParams == null && iParams == null) {
        message = new Message(dest.toString(), command, false, null, null);
      } else {
        CoreMessage cm = new CoreMessage(sParams, iParams);
        message = new Message(dest.toString(), command, false, null, cm);
      }
      message.send(sendHandle);
    } catch (Throwable t) {
      throw new ManagerException(34);
    }
  }
}
