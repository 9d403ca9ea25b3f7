package com.caltarex.proxylet.mgmt;

/**
 * The monitor of the engine, handed to the components it monitors.
 */
public interface Monitor {

  public void registerMonitorable(Monitorable monitorable);

  /**
   * Raises an alarm for the component.
   * 
   * @param level 0 notification, 1 event, 2 alarm
   */
  public void sendAlarm(Monitorable monitorable, int code, int level, String text);
}
