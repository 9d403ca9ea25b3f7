package com.caltarex.mgmt.manager;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;

/**
 * Management interface to the Manager application.
 */

public interface ManagerInterface {
  
  /**
   * Method to signal database failure.
   */
  public void databaseFailure ();
  
  /**
   * Method to signal a new known host.
   * @param name host name
   */
  public void knownHostAdded (String name);
  
  /**
   * Method to signal removal of a known host.
   * @param name host name
   */
  public void knownHostRemoved (String name);

  /**
   * Method to signal a new active host.
   * @param hostState new host state
   */
  public void activeHostAdded (HostState hostState);
  
  /**
   * Method to signal removal of an active host.
   * @param hostState host state before removal
   */
  public void activeHostRemoved (HostState hostState);

  /**
   * Method to signal a new application instance.
   * @param instance new application instance
   * @param autoStart whether the instance is in autostart mode
   */
  public void instanceCreated (AppInstance instance, boolean autoStart);

  /**
   * Method to signal change of an application instance.
   * @param instance changed application instance
   */
  public void instanceUpdated (AppInstance instance);
  
  /**
   * Method to signal deletion of an application instance.
   * @param instance deleted application instance
   */
  public void instanceDestroyed (AppInstance instance);

  /**
   * Method to signal a new application state.
   * @param appState new application state
   */
  public void activeApplicationAdded (AppState appState);

  /**
   * Method to signal change of an application state.
   * @param appState changed application state
   */
  public void activeApplicationUpdated (AppState appState);
  
  /**
   * Method to signal deletion of an application state.
   * @param appState deleted application state
   */
  public void activeApplicationRemoved (AppState appState);

  /**
   * Method to signal reception of an alarm.
   * @param alarm received alarm
   */
  public void alarmReceived (Alarm alarm);

}
