/*
 * Constants for the rights management tab: its label, tab images, page and client URLs, the two
 * command codes, and arrays of the operation names that rights checks use, grouped by area.
 */
package com.caltarex.mgmt.servlet.rights;

/**
 * The operation arrays hold 44 names in all: host 4, instance 6, prop 3, upgrade 2, user 2, csr 1,
 * push 4, ota 1, rights 2, log 1, authentication 1, nexthop 3, user management 6, alarm 3 and home
 * 5. totalOperationNum adds all fifteen lengths, so a new array must be added to that sum too. The
 * rights and upgrade names match the names the two handlers set in acceptClientRequest.
 */
public class Codes
{

    // Constants for user tab
    public static final String LABEL = "Rights Management";

    /**
     * Returned by Handler.getOnTab, as OFF_TAB is by getOffTab.
     */
    public static final String ON_TAB = "/webadmin/jsp/rights/cnftabon.gif";

    public static final String OFF_TAB = "/webadmin/jsp/rights/cnftaboff.gif";

    // Response message codes
    public static final int RIGHTS_LIST = 0;

    /**
     * Handler.acceptClientRequest maps this code to rights.update and code 0 to rights.list; a
     * request code of -1 is read as RIGHTS_LIST before either switch.
     */
    public static final int RIGHTS_UPDATE = 1;

    // Page files
    public static final String RIGHTS_PAGE = "/jsp/rights/index.jsp";

    // Return URL (goes into client page)
    public static final String CLIENT_URL = "/webadmin/jsp/rights/input.jsp";

    // Rights Check Operations
    /* Host Operations */
    public static final String[] hostoperations = { "host.listhost",
        "host.updatehost", "host.listapp", "host.updateapp" };

    /* Instance Operations */
    public static final String[] instanceoperations = { "instance.listhost",
        "instance.updatehost", "instance.listinstance", "instance.updateinstance",
        "instance.listprop", "instance.updateprop" };

    /* Prop Operations */
    public static final String[] propoperations = { "prop.listprop",
        "prop.updateprop", "prop.updatedone" };

    /* Upgrade Operations */
    public static final String[] upgradeoperations = { "upgrade.listhost",
        "upgrade.updatehost" };

    /* User Operations */
    public static final String[] useroperations = { "user.list",
        "user.command" };

    /* CSR Operations */
    public static final String[] csroperations = { "csr.mod" };

    /* Push Operations */
    public static final String[] pushoperations = { "push.list",
        "push.add", "push.update", "push.delete" };

    /* OTA Operations */
    public static final String[] otaoperations = { "ota.list" };

    /* Rights Operations */
    public static final String[] rightsoperations = { "rights.list",
        "rights.update" };

    /* Log Operations */
    public static final String[] logoperations = { "operationlog.view" };

    /* Authentication Operations */
    public static final String[] authoperations = { "authentication.view" };

    /* NextHop Operations */
    public static final String[] nexthopoperations = { "nexthop.list",
        "nexthop.add", "nexthop.update" };

    /* User Management Operations */
    public static final String[] usermanagementoperations = { "usermanagement.view.query",
        "usermanagement.view.edit", "usermanagement.insert",
        "usermanagement.query", "usermanagement.update",
        "usermanagement.delete"   };

/* Alarm Operations */
    public static final String[] alarmoperations = { "alarm.ack",
        "alarm.clear", "alarm.list" };
    
    /*Home Operations*/
    public static final String[] homepageoperations = { "licensesetup.view",
    	"hostschoice.view", "hasetup.view", "applicationschoice.view", "slavebasesetup.view" };

	/**
	 * This variable define total number of operations 
	 */
	public static final int totalOperationNum = authoperations.length
			+ logoperations.length + rightsoperations.length
			+ otaoperations.length + pushoperations.length
			+ csroperations.length + useroperations.length
			+ upgradeoperations.length + propoperations.length
			+ instanceoperations.length + hostoperations.length
			+ nexthopoperations.length + alarmoperations.length
			+ usermanagementoperations.length + homepageoperations.length;
}
