package com.caltarex.mgmt.bos;

import com.caltarex.mgmt.servlet.ResponseBean;

/**
 * Pairs an operation name with the page shown next. When no page is given, CLIENT_URL is used.
 */
public class RightsOperation implements ResponseBean {

  private String name;
  private String nextpage;

  public static final String CLIENT_URL = "/jsp/root/norights.jsp";

  /** Create a rights operation with an operation name and the webpage url to
   *  access to this operation.
   */
  public RightsOperation(String name, String nextpage) {
    this.name = name;
    this.nextpage = nextpage;
  }

  /** Create a rights operation with no information.
   */
  public RightsOperation() {
    this.name = null;
    this.nextpage = CLIENT_URL;
  }

  /** Create a rights operation with a name.
   */
  public RightsOperation(String name) {
    this.name = name;
    this.nextpage = CLIENT_URL;
  }

  /** Returns the operation name */
  public String getName() {
    return name;
  }

  /** Returns the webpage url related to the operation */
  public String getNextPage() {
    return nextpage;
  }

  /** Sets the operation name */
  public void setName(String name) {
    this.name = name;
  }

  /** Sets the web page url related to a service operation.
   */
  public void setNextPage(String nextPage) {
    this.nextpage = nextPage;
  }

  /** Gets the page related to the operation.
   *  @return the page url
   */
  public String getPageFile() {
    // Returns the same value as getNextPage().
    return nextpage;
  }

}
