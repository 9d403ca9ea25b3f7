package com.caltarex.mgmt.servlet.config;

/**
 * The request of the Global Properties tab, filled from the parameters by /jsp/config/input.jsp;
 * the code stays -1 until it is set.
 */
public class Request {

  private int code = -1;
  private String moduleName;
  private String propName;
  private String[] propValue;

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setModuleName(String moduleName) {
    this.moduleName = moduleName;
  }

  public String getModuleName() {
    return moduleName;
  }

  public void setPropName(String propName) {
    this.propName = propName;
  }

  public String getPropName() {
    return propName;
  }

  public void setPropValue(String[] propValue) {
    this.propValue = propValue;
  }

  public String[] getPropValue() {
    return propValue;
  }
}
