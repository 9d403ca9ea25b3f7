package com.caltarex.mgmt.servlet.alarms;

/**
 * The request of the Alarms tab, filled from the parameters by /jsp/alarms/input.jsp; the code
 * stays -1 until it is set.
 */
public class Request {

  private int code = -1;
  private String host;
  private int id = -1;

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
