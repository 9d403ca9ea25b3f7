/*
 * Immutable holder for a confirmation page: the page path, a yes URL, a no URL and a message.
 */
package com.caltarex.mgmt.servlet;

public class ConfBean implements ResponseBean {
  
    public static final String CONF_PAGE = "/jsp/root/confirm.jsp";
    
    private String yesUrl;
    private String noUrl;
    private String message;
    
    public ConfBean (String yesUrl, String noUrl, String message) {
      this.yesUrl = yesUrl;
      this.noUrl = noUrl;
      this.message = message;
    }
    
    /**
     * Returns the fixed CONF_PAGE path whatever values were stored.
     */
    public String getPageFile () { return CONF_PAGE; }
    public String getYesUrl () { return yesUrl; }
    public String getNoUrl () { return noUrl; }
    public String getMessage () { return message; }
  
  }
