/*
 * Monitoring message codes: the start, stop and restart actions are negative, and the log and kill
 * actions are not.
 */
package com.caltarex.mgmt.bos;

public class MonCodes {

  // message codes for the monitoring
  public static final int 
    HOST_STOP = -1,
    APP_START = -2,
    APP_STOP = -3,
    APP_RESTART = -4,
    APP_SUSTART = -5,
    APP_CLEAR_LOGS = 0,
    APP_FLUSH_LOGS = 1,
    APP_KILL_USER = 2,
    APP_KILL_ALL = 3;

}
