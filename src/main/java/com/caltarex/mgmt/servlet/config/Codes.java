package com.caltarex.mgmt.servlet.config;

/**
 * This class contains the label to appear in the tabular area of the page. It
 * also contains the images representing the tab in its 'on' and 'off' state
 */
public class Codes
{
	/**
	 * LABEL, ON_TAB and OFF_TAB are what the Handler hands out for this page's tab.
	 */
	public final static String LABEL = "Global Properties";
	public final static String ON_TAB = "/webadmin/jsp/config/cnftabon.gif";
	public final static String OFF_TAB = "/webadmin/jsp/config/cnftaboff.gif";

	// Request commands
	public final static int PROP_LIST = 0; // View a module's properties
	public final static int PROP_DONE = 1; // Done updating properties

	// URLs
	public final static String PROP_PAGE = "/jsp/config/props.jsp";
	/**
	 * The confirm and error pages post back here with a command in the query, as in "?code=23".
	 */
	public final static String CLIENT_URL = "/webadmin/jsp/config/input.jsp";
}
