/*
 * Constants for the upgrade tab: label, tab images, page and client URLs, and seven command codes.
 */
package com.caltarex.mgmt.servlet.upgrade;

public class Codes
{

    // Constants for user tab
    public static final String LABEL = "Upgrade";

    public static final String ON_TAB = "/webadmin/jsp/upgrade/upgtabon.gif";

    public static final String OFF_TAB = "/webadmin/jsp/upgrade/upgtaboff.gif";

    // Response message codes
    public static final int UPGRADE_LIST = 0;

    public static final int UPGRADE_ALL = 1;

    /**
     * Codes run 0 to 6: UPGRADE_ALL 1, ALL_YES 2, APP 3, APP_YES 4, HST 5, HST_YES 6; each _YES
     * code is the one Handler puts in a confirmation URL.
     */
    public static final int UPGRADE_ALL_YES = UPGRADE_ALL + 1;

    public static final int UPGRADE_APP = UPGRADE_ALL + 2;

    public static final int UPGRADE_APP_YES = UPGRADE_ALL + 3;

    public static final int UPGRADE_HST = UPGRADE_ALL + 4;

    public static final int UPGRADE_HST_YES = UPGRADE_ALL + 5;

    // Page files
    public static final String APP_PAGE = "/jsp/upgrade/upgrade.jsp";

    // Return URL (goes into client page)
    public static final String CLIENT_URL = "/webadmin/jsp/upgrade/input.jsp";

}
