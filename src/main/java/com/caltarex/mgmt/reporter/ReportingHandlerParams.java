/*
 * Holds the settings and identity of one managed application, which ReportingHandler reads when it
 * starts. The version and flags choose what the Reporter is built with and which features it turns
 * on. After the Reporter is built, ReportingHandler.start writes the application's name, instance,
 * id, pid and host back into this object, so those fields are unset before start runs.
 */
package com.caltarex.mgmt.reporter;

public class ReportingHandlerParams {

  /**
   * Two 16-bit halves in one int: ReportingHandler.start passes (version >> 16) & 0xFFFF and
   * version & 0xFFFF to the Reporter, so 0x00020003 gives 2 and 3.
   */
  private int version;
  private String applName;
  private String applInstance;
  private int applId;
  private int applPid;
  private String applHost;
  private String dbAddr = "localhost";
  private int dbPort = 0;
  private boolean reportingNeeded = true;
  /**
   * When true, start resolves the reporter's host name and reports it with getListeningPorts(), so
   * subclasses must then override that method.
   */
  private boolean addressReportNeeded;
  /**
   * When true, start asks the reporter for addressing information, which later arrives through one
   * of the applUpdated overloads.
   */
  private boolean addressNotifNeeded;
  // this one is only taken into account if addressNotifNeeded is true
  private boolean needsIpAddr;

  private boolean needsLicense;
  /**
   * When false, incoming user messages that are not CoreMessage are dropped instead of reaching
   * ipcMessage.
   */
  private boolean ipcNeeded;

  private String[] args;

  public ReportingHandlerParams() {
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getApplName() {
    return applName;
  }

  public void setApplName(String applName) {
    this.applName = applName;
  }

  public String getApplInstance() {
    return applInstance;
  }

  public void setApplInstance(String applInstance) {
    this.applInstance = applInstance;
  }

  public int getApplId() {
    return applId;
  }

  public void setApplId(int applId) {
    this.applId = applId;
  }

  public int getApplPid() {
    return applPid;
  }

  public String getApplPidAsString() {
    return String.valueOf(applPid);
  }

  public void setApplPid(int applPid) {
    this.applPid = applPid;
  }

  public String getApplHost() {
    return applHost;
  }

  public void setApplHost(String applHost) {
    this.applHost = applHost;
  }

  public String getDbAddr() {
    return dbAddr;
  }

  public void setDbAddr(String dbAddr) {
    this.dbAddr = dbAddr;
  }

  public int getDbPort() {
    return dbPort;
  }

  public void setDbPort(int dbPort) {
    this.dbPort = dbPort;
  }

  public boolean getReportingNeeded() {
    return reportingNeeded;
  }

  public void setReportingNeeded(boolean reportingNeeded) {
    this.reportingNeeded = reportingNeeded;
  }

  public boolean getAddressReportNeeded() {
    return addressReportNeeded;
  }

  public void setAddressReportNeeded(boolean addressReportNeeded) {
    this.addressReportNeeded = addressReportNeeded;
  }

  public boolean getAddressNotifNeeded() {
    return addressNotifNeeded;
  }

  public void setAddressNotifNeeded(boolean addressNotifNeeded) {
    // Always resets needsIpAddr to false, so call the two-argument form to keep the IP-address
    // callback.
    setAddressNotifNeeded(addressNotifNeeded, false);
  }

  /**
   * needsIpAddr picks the applUpdated overload: false gives (id, name, address, ports, active),
   * true gives the one with host and the list of listen addresses.
   */
  public void setAddressNotifNeeded(boolean addressNotifNeeded, boolean needsIpAddr) {
    this.addressNotifNeeded = addressNotifNeeded;
    this.needsIpAddr = needsIpAddr;
  }

  public boolean needsIpAddr() {
    return this.needsIpAddr;
  }

  public boolean getNeedsLicense() {
    return needsLicense;
  }

  public void setNeedsLicense(boolean needsLicense) {
    this.needsLicense = needsLicense;
  }

  public void setArgs(String[] args) {
    this.args = args;
  }

  /**
   * Explicit args win. Otherwise a new seven-element array is built from the identity fields, and
   * its last two entries are the literals "localhost" and "0". Before start fills in the identity
   * fields, name, instance and host are null and id and pid are 0.
   */
  public String[] getArgs() {
    if (this.args != null)
      return this.args;
    return new String[] {applName, applInstance, String.valueOf(applId), applHost, String.valueOf(applPid), "localhost", String.valueOf(0)};
  }

  public void setIpcNeeded(boolean ipcState) {
    this.ipcNeeded = ipcState;
  }

  public boolean ipcNeeded() {
    return ipcNeeded;
  }
}
