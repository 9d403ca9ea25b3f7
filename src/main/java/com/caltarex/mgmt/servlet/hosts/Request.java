package com.caltarex.mgmt.servlet.hosts;

/**
 * The request of the Application Control tab, filled from the parameters by /jsp/hosts/input.jsp:
 * host may be a comma list, info is the code of an option command; the code stays -1 until it is
 * set.
 */
public class Request {

  private int code = -1;
  private String host;
  private String instance;
  private int info = -1;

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

  public void setInstance(String instance) {
    this.instance = instance;
  }

  public String getInstance() {
    return instance;
  }

  public void setInfo(int info) {
    this.info = info;
  }

  public int getInfo() {
    return info;
  }
}
