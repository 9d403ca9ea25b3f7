/*
 * Holds the Users tab parameters as bean properties. Each int field starts at -1, so its getter
 * returns -1 for a parameter that was never set, and each String getter returns null.
 */
package com.caltarex.mgmt.servlet.users;

/**
 * The request of the Users tab, filled from the parameters by /jsp/users/input.jsp (and
 * content.jsp); the code stays -1 until it is set, an offset of -1 means none.
 */
public class Request {

  private int code = -1;
  /**
   * Stays -1 until a query type is given; queryValue holds the value it is matched against.
   */
  private int queryType = -1;
  private String queryValue;
  private int offset = -1;
  private String type;
  private String location;
  private String info;
  /**
   * Defaulting command and order to -1 rather than 0 keeps an unset parameter apart from a value
   * of 0.
   */
  private int command = -1;
  private int order = -1;
  private String ipAddress;

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public void setQueryType(int queryType) {
    this.queryType = queryType;
  }

  public int getQueryType() {
    return queryType;
  }

  public void setQueryValue(String queryValue) {
    this.queryValue = queryValue;
  }

  public String getQueryValue() {
    return queryValue;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public String getInfo() {
    return info;
  }

  public void setCommand(int command) {
    this.command = command;
  }

  public int getCommand() {
    return command;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public int getOrder() {
    return order;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getIpAddress() {
    return ipAddress;
  }
}
