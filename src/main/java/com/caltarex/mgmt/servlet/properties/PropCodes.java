/*
 * Shared constants for the property pages: numeric callback codes 20 to 29, and the paths of the
 * JSP pages that PropBean.getPageFile chooses between by property type.
 */
package com.caltarex.mgmt.servlet.properties;

public class PropCodes
{

  // the different callback codes
  public final static int PROP_SELECT = 20;
  public final static int PROP_ORDER = 21;
  public final static int PROP_SET = 22;
  public final static int PROP_SET_YES = 23;
  public final static int PROP_ERROR = 24;
  public final static int PROP_CANCEL = 25;
  public final static int PROP_FORM = 26;
  public final static int PROP_DEFAULT = 27;
  public final static int PROP_INSTANCE_GROUP_SET = 28;
  public final static int PROP_INSTANCE_GROUP_SET_YES = 29;

  // the "page file" names
  public final static String PROP_STR_PAGE = "/jsp/properties/string.jsp";
  public final static String PROP_SEL_PAGE = "/jsp/properties/select.jsp";
  public final static String PROP_MSEL_PAGE = "/jsp/properties/mselect.jsp";
  public final static String PROP_FILE_PAGE = "/jsp/properties/file.jsp";
  public final static String PROP_ORD_PAGE = "/jsp/properties/ordered.jsp";
  public final static String PROP_TABLE_PAGE = "/jsp/properties/table.jsp";
}
