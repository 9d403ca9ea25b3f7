package com.caltarex.mgmt.servlet.upgrade;

/**
 * The request of the Upgrade tab, filled from the parameters by /jsp/upgrade/input.jsp; the code
 * stays -1 until it is set.
 */
public class Request {

  private int code = -1;
  private String app;
  private String host;

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setApp(String app) {
    this.app = app;
  }

  public String getApp() {
    return app;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }
}
