/*
 * Immutable holder for an error page: the page path, a return URL and the error text.
 */
package com.caltarex.mgmt.servlet;

public class ErrorBean implements ResponseBean {
  
    public static final String ERROR_PAGE = "/jsp/root/error.jsp";
    
    private String returnUrl;
    private String error;
    
    public ErrorBean (String returnUrl, String error) {
      this.returnUrl = returnUrl;
      this.error = error;
    }
    
    /**
     * Returns the fixed ERROR_PAGE path in every case.
     */
    public String getPageFile () { return ERROR_PAGE; }
    public String getReturnUrl () { return returnUrl; }
    public String getError () { return error; }
  
  }
