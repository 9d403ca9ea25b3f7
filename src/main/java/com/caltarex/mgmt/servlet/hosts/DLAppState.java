package com.caltarex.mgmt.servlet.hosts;

/**
 * The instance whose log files the Application Control tab lists for download, and its host.
 */
public class DLAppState {

  private String host;
  private String instance;

  public DLAppState(String host, String instance) {
    this.host = host;
    this.instance = instance;
  }

  public String getHost() {
    return host;
  }

  public String getInstance() {
    return instance;
  }
}
