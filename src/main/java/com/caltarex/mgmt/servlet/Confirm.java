/*
 * Maps confirmation codes to a configuration property and a prompt text, both held in arrays
 * indexed by the code. needConfirm looks up the property through the servlet's manager and reads
 * it as a boolean. getQueryString returns the prompt text. Several codes share a property, so one
 * setting can govern related actions: for example, HOST_STOP and HOST_RESTART both use
 * HostShutdown.
 */
package com.caltarex.mgmt.servlet;

public class Confirm {
  
  // Confirmation codes (indexes into the arrays below)
  public static final int HOST_START          = 0;
  public static final int HOST_STOP           = 1;
  public static final int HOST_RESTART        = 2;
  public static final int UPGRADE_ALL         = 3;
  public static final int UPGRADE_APP         = 4;
  public static final int UPGRADE_HST         = 5;
  public static final int INST_CREATE         = 6;
  public static final int INST_RENAME         = 7;
  public static final int INST_MOVE           = 8;
  public static final int INST_DESTROY        = 9;
  public static final int APP_START           = 10;
  public static final int APP_AUTOSTART       = 11;
  public static final int APP_RESTART         = 12;
  public static final int APP_SHUTDOWN        = 13;
  public static final int APP_COMMAND         = 14;
  public static final int ALARM_FLUSH         = 15;
  public static final int ALARM_DELETE        = 16;
  public static final int PROP_CHANGE         = 17;
  /**
   * propNames and queryStrings each hold 19 entries, one per code from 0 to 18. A new code needs
   * an entry in both arrays at the same index.
   */
  public static final int PROP_CHANGE_CANCEL  = 18;
  
  // Configuration settings
  private static final String [] propNames = {
    "watcher.confirm.HostStart",
    "watcher.confirm.HostShutdown",
    "watcher.confirm.HostShutdown",
    "watcher.confirm.AppUpgrade",
    "watcher.confirm.AppUpgrade",
    "watcher.confirm.AppUpgrade",
    "watcher.confirm.InstCreate",
    "watcher.confirm.InstUpdate",
    "watcher.confirm.InstUpdate",
    "watcher.confirm.InstDestroy",
    "watcher.confirm.AppStart",
    "watcher.confirm.AppStart",
    "watcher.confirm.AppRestart",
    "watcher.confirm.AppShutdown",
    "watcher.confirm.AppCommands",   
    "watcher.confirm.AlarmFlush", 
    "watcher.confirm.AlarmDelete",
    "watcher.confirm.PropChange",
    "watcher.confirm.PropChangeCancel"
  };
  
  // Strings for confirmation codes
  
  private static final String [] queryStrings = {
    "This will start monitoring on this host",
    "This will stop monitoring on this host",
    "This will stop and restart monitoring on this host",
    "This will upgrade all applications on all hosts",
    "This will upgrade the selected application on all hosts",
    "This will upgrade the selected application on the selected host",
    "This will create a new application instance on the selected host",
    "This will rename this application instance",
    "This will move this application instance to the selected host",
    "This will permanently destroy this application instance",
    "This will start this application",
    "This will start this application in autostart mode",
    "This will restart this application",
    "This will shutdown this application",
    "Parameter",
    "This will destroy all the alarms associated with this host",
    "This will destroy this alarm",
    "This will change the value of this property",
    "The value of this property has changed"
  };
  
  /**
   * Boolean.valueOf yields true only for "true" in any letter case. Any failure, such as an
   * out-of-range code, a missing property or an unreachable manager, falls through to true, so
   * confirmation is required.
   */
  public static boolean needConfirm (int code) {
    try {
      return Boolean.valueOf((String)MgmtServlet.getManager().getPublicPropertyValue("System Configuration", propNames[code]).getValue()).booleanValue();
    } catch (Exception e) {}
    return true; // just in case...
  }
  
  public static String getQueryString (int code) {
    // An out-of-range code throws ArrayIndexOutOfBoundsException; APP_COMMAND yields "Parameter".
    return queryStrings[code];
  }

}
