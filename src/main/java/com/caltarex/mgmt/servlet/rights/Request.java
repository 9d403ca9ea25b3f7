package com.caltarex.mgmt.servlet.rights;

/**
 * The request of the Rights Management tab, filled from the parameters by /jsp/rights/input.jsp;
 * the code stays -1 until it is set.
 */
public class Request {

  private int code = -1;

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
