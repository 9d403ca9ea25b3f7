/*
 * Holds the fixed values the instances plugin shares: the tab label and images, the integer
 * command codes that Handler switches on, and the page and URL paths its response beans point at.
 * Command codes arrive through the request's code and are also written into confirmation and error
 * links as ?code=N on CLIENT_URL.
 */
package com.caltarex.mgmt.servlet.instances;

public class Codes {
  public static final String LABEL = "Deployment";
  /**
   * Unlike the JSP page paths below, the tab images and CLIENT_URL carry the /webadmin prefix.
   */
  public static final String ON_TAB = "/webadmin/jsp/instances/insttabon.gif";
  public static final String OFF_TAB = "/webadmin/jsp/instances/insttaboff.gif";

  // Read only commands
  public static final int HOST_LIST = 0;
  public static final int HOST_SELECT = 1;
  public static final int INST_SELECT = 2;

  // Actions -- require authorization
  public static final int CREATE_INST = 10;
  /**
   * Handler also uses the literal codes 20 to 29 for property commands, which have no constants
   * here, so new values should stay clear of that range.
   */
  public static final int CREATE_INST_YES = 11;
  public static final int UPDATE_INST = 12;
  public static final int UPDATE_INST_YES = 13;
  public static final int REMOVE_INST = 14;
  public static final int REMOVE_INST_YES = 15;
  public static final int INSTANCE_GROUP_LIST = 30;
  public static final int INSTANCE_GROUP_SELECT = 31;
  public static final int INSTANCE_GROUP_CREATE = 32;
  public static final int INSTANCE_GROUP_SUBMIT = 33;
  public static final int INSTANCE_GROUP_PROPERTIES_LIST = 34;
  public static final int INSTANCE_GROUP_PROPERTIES_SUBMIT = 35;
  public static final int INSTANCE_GROUP_QUERY = 36;
  public static final int INSTANCE_GROUP_REMOVE = 37;

  // Pages to reflect various responses.
  public static final String HOST_PAGE = "/jsp/instances/hosts.jsp";
  public static final String INST_CREATE_PAGE = "/jsp/instances/create.jsp";
  public static final String INST_UPDATE_PAGE = "/jsp/instances/update.jsp";
  /**
   * Entry URL of the plugin; Handler appends ?code=N to it to build the yes, no and back links of
   * its confirmation and error beans.
   */
  public static final String CLIENT_URL = "/webadmin/jsp/instances/input.jsp";
  public static final String INSTANCE_GROUP_LIST_URL = "/jsp/instances/instancegroups.jsp";
  public static final String INSTANCE_GROUP_SELECT_URL = "/jsp/instances/instancegroupselect.jsp";
  public static final String INSTANCE_GROUP_CREATE_URL = "/jsp/instances/instancegroupcreate.jsp";
  public static final String INSTANCE_GROUP_SUBMIT_URL = "/jsp/instances/instancegroupsubmit.jsp";
  public static final String INSTANCE_GROUP_PROPERTIES_LIST_URL = "/jsp/instances/instancegrouppropertieslist.jsp";
  public static final String INSTANCE_GROUP_PROPERTIES_SUBMIT_URL = "/jsp/instances/instancegrouppropertiessubmit.jsp";
}
