package alcatel.tess.hometop.gateways.mgmt.client;

/** 
 * Interface to be implemented by applications wanting to participate
 * in the management of the Home Top platform
 */

public interface MonitorInterface {

  /**
   * used by the Monitor class
   */
  // reporting information and carrying out commands
  public boolean addressReportingNeeded();
  /**
   * Returning null makes Monitor poll again after 2 seconds.
   */
  public int[]   getListeningPorts();
  public boolean addressNotificationNeeded();
  /**
   * ipInfo holds interleaved address and port pairs.
   */
  public void    applUpdated(int procId,String appName,String instance,int[] ipInfo,boolean active);
  public boolean commandsNeeded();
  public void    shutdown();
  public void    applCommand(int command,int[] intParams,String[] strParams);
  // reporting of statistics
  public boolean reportingNeeded();
  public int[]   getStatInfo();
  // license:
  public boolean needLicenseProperties();
  public boolean needSystemProperties();
  /**
   * isManaged is false when the property has no instance, and then instance is "".
   */
  public void    systemPropertyChanged(String moduleName,String instance,boolean isManaged,String propName,String propValue);
  public void    systemPropertiesLoaded();
}
