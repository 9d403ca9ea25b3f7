package com.caltarex.mgmt.servlet;

/**
 * The request of a generic tab (GenericPlugin), filled from the parameters by its target page: the
 * code chooses the context it forwards to (GenericCodes).
 */
public class GenericRequest {

  private int code = -1;

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
