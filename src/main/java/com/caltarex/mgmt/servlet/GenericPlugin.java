package com.caltarex.mgmt.servlet;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Plugin configured entirely from its parameters; request routing depends on the GenericRequest
 * attribute.
 */
public class GenericPlugin
    implements PluginInterface {

  private String tabname;
  private String targeturl;
  private boolean hidden;

  /**
   * Placeholder label and URL until initPlugin supplies them.
   */
  public GenericPlugin() {
    tabname = "UNKNOWN";
    targeturl = "UNKNOWN";
    hidden = false;
  }

  /**
   * Get the plugin label name
   */
  public String getLabel() {
    return tabname;
  }

  /**
   * Get the on tab logo file
   */
  public String getOnTab() {
    return "";
  }

  /**
   * Get the off tab logo file
   */
  public String getOffTab() {
    return "";
  }

  /**
   * Get the url of the main page
   */
  public String getUrl() {
    return targeturl;
  }

  /**
   * Is plugin visible ?
   */
  public boolean getHidden() {
    return hidden;
  }

  /**
   * Set the plugin visible or invisible
   */
  public void setHidden(boolean h) {
    hidden = h;
  }

  /**
   * Plugin is initialized.
   * 
   * @param plugin
   *          plugin description holding the parameters
   */
  public void initPlugin(Plugin plugin)
      throws ServletException {
    // title
    tabname = plugin.getParameter("TabName");
    // target url
    targeturl = plugin.getParameter("TargetUrl");
    // hidden
    hidden = Boolean.valueOf(plugin.getParameter("Hidden")).booleanValue();
  }

  /**
   * Plugin destroyed.
   */
  public void destroyPlugin() {
  }

  /**
   * Process user request and prepare response to send.
   * 
   * @param config
   *          web application config from servlet
   * @param session
   *          user session
   * @param request
   *          user request
   */
  public ResponseBean processClientRequest(ServletConfig config,
                                           HttpSession session,
                                           HttpServletRequest request) {
    return null;
  }

  /**
   * Accept user request in terms of user rights. The request interest the
   * plugin.
   * 
   * @param config
   *          web application config from servlet
   * @param session
   *          user session
   * @param request
   *          user request
   */
  public RightsOperation acceptClientRequest(ServletConfig config,
                                             HttpSession session,
                                             HttpServletRequest request) {
    // A request without this attribute is not for this plugin, which is signalled by returning
    // null.
    GenericRequest genereq = (GenericRequest) request.getAttribute("GenericRequest");
    // Decode the different case

    if (genereq == null) {
      return null;
    }
    RightsOperation r = new RightsOperation();

    // Codes come from GenericCodes; each known code sets both the right name and the next page.
    switch (genereq.getCode()) {
    case GenericCodes.OPERATIONLOG_VIEW:
      r.setName(getOperationList("operationlog"));
      r.setNextPage(GenericCodes.OPERATIONLOG_PAGE);
      break;
    case GenericCodes.AUTH_VIEW:
      r.setName(getOperationList("authentication"));
      r.setNextPage(GenericCodes.AUTH_PAGE);
      break;
    case GenericCodes.MMS_VIEW:
      r.setName(getOperationList("mmsview"));
      r.setNextPage(GenericCodes.MMSVIEW_PAGE);
      break;
    // Unknown codes get a right name but no next page.
    default:
      r.setName(getOperationList("gerneric"));
    }

    return r;
  }
  
  /*
   * @param action the name of the action
   * @return the rights format
   */
  public String getOperationList(String action) {
    // Spaces are removed, the text lowercased and ".view" appended: "Operation Log" gives
    // "operationlog.view". Only the space character is removed, not other whitespace.
    return (action.replaceAll(" ", "")).toLowerCase() + ".view";
  }

}
