package com.caltarex.mgmt.reporter;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.mgmt.bos.CoreMessage;
import com.caltarex.mgmt.bos.UserMessage;

import java.net.InetAddress;
import java.util.Set;

/**
 * Base for an application that reports through a Reporter. start() registers the property modules,
 * blocks until the first properties arrive, then calls init() and finally run(). Subclasses
 * override the hooks below for the features their params enable.
 */
public abstract class ReportingHandler {

  protected ReportingHandlerParams monParams;

  private Reporter reporter;
  private ProxyConfig config;

  /**
   * Create a new ReportingHandler
   */
  public ReportingHandler(ReportingHandlerParams params) throws Exception {
    this.monParams = params;
  }

  public void start() throws Exception {
    // The version is split into its upper and lower 16 bits, passed as two values; for example
    // 0x00020005 gives 2 and 5.
    reporter = new Reporter(new WrappedReporter(), (monParams.getVersion() >> 16) & 0xFFFF, monParams.getVersion() & 0xFFFF, monParams.getArgs(), 0);
    // These must be copied before startReporting(), because propertiesUpdated() names the
    // ProxyConfig with monParams.getApplName().
    monParams.setApplName(reporter.getApplicationName());
    monParams.setApplInstance(reporter.getInstanceName());
    monParams.setApplId(reporter.getApplicationId());
    monParams.setApplPid(reporter.getPid());
    monParams.setApplHost(reporter.getHostName());
    /*
     * Initialize the appli according to the reporterParameters
     */
    reporter.doStatisticsReporting();
    reporter.setDefaultPropertyListener();
    reporter.addPropertyListener(MOD_SYSCONFIG);
    reporter.addPropertyListener(MOD_PXLETCONFIG);
    reporter.addPropertyListener(MOD_SNMPCONFIG);
    reporter.addPropertyListener(MOD_MMMCSTACKCONFIG);

    reporter.acceptApplicationCommands();
    if (monParams.getAddressNotifNeeded()) {
      reporter.getAddressingInformation();
    }

    String[] modules = getExternalPropertyModules();
    for (int i = 0; i < modules.length; i++) {
      reporter.addPropertyListener(modules[i]);
    }

    // Called only after every property listener is registered, so the first properties delivered
    // cover all modules.
    reporter.startReporting();
    // wait until the first properties have been received
    synchronized (this) {
      while (this.config == null) {
        try {
          this.wait();
        } catch (InterruptedException e) {}
      }
    }
    init(this.config);
    // Set only after init() returns. Until then, addressing and command callbacks are dropped, not
    // queued.
    this.initialized = true;
    if (monParams.getAddressReportNeeded()) {
      // Subclasses must override getListeningPorts() when address reporting is on; the default
      // throws.
      int[] listeningPorts = getListeningPorts();
      String[] listeningAddresses = new String[listeningPorts.length];
      String address = null;
      try {
        InetAddress addr = InetAddress.getByName(reporter.getHostName());
        address = addr.getHostAddress();
      } catch (Exception e) {
        e.printStackTrace();
      }
      for (int i = 0; i < listeningPorts.length; i++) {
        listeningAddresses[i] = address;
      }
      // An address that could not be resolved is not reported.
      if (address != null)
        reporter.setListeningAddresses(listeningAddresses, listeningPorts);
    }
    // run() executes on the thread that called start(), so start() returns only when run() does.
    run();
  }

  public Reporter getReporter() {
    return reporter;
  }

  /**
   * Send an alarm to the console module, using its device=50.
   * 
   * @param pType
   *          the alarm type
   * @param pAlarmDesc
   *          the alarm description
   */
  public void sendConsoleMessage(int pType, String pAlarmDesc) {
    sendAlarm(50, pType, pAlarmDesc);
  }

  /**
   * Send an alarm to the wanted device. Failures are logged as warnings.
   * 
   * @param pDevice
   *          the device number for this module alarm.
   * @param pType
   *          the alarm type
   * @param pAlarmDesc
   *          the alarm description
   */
  public void sendAlarm(int pDevice, int pType, String pAlarmDesc) {
    try {
      reporter.sendAlarm(pDevice, pType, pAlarmDesc);
    } catch (Throwable e) {
      Traces.def.logWarn("Can not send alarm:" + pAlarmDesc, e);
    }
  }

  public ReportingHandlerParams getParams() {
    return this.monParams;
  }

  // ===================================
  // To be overriden by the real handlers
  // ===================================

  /**
   * Initialize the reporting handler before starting it.
   * 
   * @param config
   *          Configuration as properties
   * @throws Exception
   *           if initialization fails
   */
  abstract protected void init(Config config) throws Exception;

  /**
   * Runs the application; called at the end of start().
   */
  abstract protected void run();

  /**
   * Stops the running application. Called when a stop command is received, before the process exits.
   */
  abstract protected void stop();

  /**
   * To be overriden. Subclasses should provide the additional modules names they are interested in
   * receiving.
   */
  protected String[] getExternalPropertyModules() {
    return new String[0];
  }

  /**
   * Must be overriden when an address report is needed: returns the ports the application listens on.
   */
  protected int[] getListeningPorts() {
    throw new RuntimeException("getListeningPorts not overriden");
  }

  /**
   * Called with the addressing information of other applications when IP addresses are not needed. Must be
   * overriden when address notification is needed.
   */
  protected void applUpdated(int applId, String applName, String applAddress, int[] options, boolean active) {
    throw new RuntimeException("applUpdated not overriden");
  }

  /**
   * Called when a command is received, either without a message or with a core message.
   */
  protected void applCommand(int pCommand, int[] pIntParam, String[] pStringParam) {
    throw new RuntimeException("applCommand not overriden");
  }

  /**
   * This one is called only if the reportingHandler has been initialized with regards to ip monitoring.
   */
  protected void applUpdated(String pApplName, String pApplHost, int pPid, String pApplInstance, String[] pIpAddrsMyLocalIdx, int[] pListensMyLocalIdx, boolean pActive) {
    throw new RuntimeException("applUpdated not overriden");
  }

  /**
   * This one is called when the reportingHandler receive an application message.
   */
  protected void ipcMessage(int pCommand, String pApplType, UserMessage pMessage) {
    throw new RuntimeException("applCommand not overriden");
  }

  /**
   * This one is called when the reportingHandler requires the monitored application statistics.
   */
  protected int[] getStatInfo() {
    return noStats;
  }

  protected final Config getConfig() {
    return this.config;
  }

  private volatile boolean initialized = false;

  /**
   * Shared empty result used when a subclass reports no statistics.
   */
  private static final int[] noStats = new int[] {};

  private static final String MOD_SYSCONFIG = "System Configuration";
  private static final String MOD_PXLETCONFIG = "Proxylet Configuration";
  private static final String MOD_SNMPCONFIG = "SNMP Agent";
  private static final String MOD_MMMCSTACKCONFIG = "MmmcStack";
  @SuppressWarnings("unused")
  private Hashtable propertyModules = new Hashtable();

  /**
   * Adapter that forwards Reporter callbacks to this handler's hooks.
   */
  private class WrappedReporter implements ReporterInterface {
    
    public int[] getStatistics() {
      return ReportingHandler.this.getStatInfo();
    }
    
    public void addressingInformationReceived(String applname, String applhost, int applicationid, String appladdress, String[] listenaddresses, int[] listenports, boolean active) {
      if (!ReportingHandler.this.initialized)
        return;
      try {
        // needsIpAddr selects which applUpdated overload receives the notification.
        if (!ReportingHandler.this.monParams.needsIpAddr()) {
          ReportingHandler.this.applUpdated(applicationid, applname, appladdress, listenports, active);
        } else {
          ReportingHandler.this.applUpdated(applname, applhost, applicationid, appladdress, listenaddresses, listenports,
              active);
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

    public void propertiesUpdated(Set properties) {
      try {
        // The first delivery creates the config and wakes start(); later deliveries update the
        // same config in place.
        if (ReportingHandler.this.config == null) {
          synchronized (ReportingHandler.this) {
            ReportingHandler.this.config = new ProxyConfig(ReportingHandler.this.monParams.getApplName(), properties);
            ReportingHandler.this.notifyAll();
          }
        } else {
          ReportingHandler.this.config.updateProperties(properties);
        }
      } catch (Throwable e) {
        // Any failure is printed and raised as an alarm on device 50, type 2. If the alarm itself
        // fails, that is only printed.
        e.printStackTrace(System.err);
        try {
          ReportingHandler.this.reporter.sendAlarm(
              50, 
              2,
              "Could not handle all properties changes (please see logs)");
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }

    /**
     * Dispatches an incoming command: -3 without message stops the application and exits.
     */
    public void applicationCommandReceived(int pCommand, String pSourceProcess, UserMessage pMsg) {
      if (!ReportingHandler.this.initialized)
        return;

      if (pMsg == null) {
        // Command -3 without a message calls stop() and then exits with status 0. The exit is in
        // finally, so it happens even if stop() throws.
        if (pCommand == -3) {
          try {
            ReportingHandler.this.stop();
          } catch (Throwable t) {
            Traces.def.logErr("Exception while shutting down", t);
          } finally {
            System.exit(0);
          }
        } else {
          // Commands without a message get empty arrays, never null.
          ReportingHandler.this.applCommand(pCommand, new int[0], new String[0]);
        }
      } else if (pMsg instanceof CoreMessage) {
        CoreMessage core = (CoreMessage) pMsg;
        ReportingHandler.this.applCommand(pCommand, core.getIntParams(), core.getStrParams());
      } else {
        // check if the package is interested on ipc messages
        if (ReportingHandler.this.monParams.ipcNeeded())
          ReportingHandler.this.ipcMessage(pCommand, pSourceProcess, pMsg);
      }
    }
  }
}
