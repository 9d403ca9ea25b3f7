/*
 * Constants for the Application Control tab: its label and tab images, the command codes that
 * requests carry, and its page URLs.
 */
package com.caltarex.mgmt.servlet.hosts;

public class Codes {
	// POSSIBLE COMMAND CODES //
	public final static String LABEL = "Application Control";
	public final static String ON_TAB = "/webadmin/jsp/hosts/hosttabon.gif";
	public final static String OFF_TAB = "/webadmin/jsp/hosts/hosttaboff.gif";

	public final static int HOST_LIST = 0;
	/**
	 * Each host action from 10 to 12 has a _YES partner three higher, from 13 to 15.
	 */
	public final static int HOST_START = 10;
	public final static int HOST_STOP = 11;
	public final static int HOST_RESTART = 12;
	public final static int HOST_START_YES = 13;
	public final static int HOST_STOP_YES = 14;
	public final static int HOST_RESTART_YES = 15;
	public final static int APP_SELECT = 30;
	/**
	 * Each application action from 31 to 35 has a _YES partner five higher, from 36 to 40; 41 is
	 * the only _NO code.
	 */
	public final static int APP_START = 31;
	public final static int APP_AUTOSTART = 32;
	public final static int APP_RESTART = 33;
	public final static int APP_SHUTDOWN = 34;
	public final static int APP_COMMAND = 35;
	public final static int APP_START_YES = 36;
	public final static int APP_AUTOSTART_YES = 37;
	public final static int APP_RESTART_YES = 38;
	public final static int APP_SHUTDOWN_YES = 39;
	public final static int APP_COMMAND_YES = 40;
	public final static int APP_COMMAND_NO = 41;

	// URLs
	public final static String HOST_PAGE = "/jsp/hosts/hosts.jsp";
	/**
	 * Like HOST_PAGE, this path starts at the web application root, while CLIENT_URL carries the
	 * /webadmin prefix.
	 */
	public final static String APP_CTL_PAGE = "/jsp/hosts/appctl.jsp";
	public final static String CLIENT_URL = "/webadmin/jsp/hosts/input.jsp";
}
