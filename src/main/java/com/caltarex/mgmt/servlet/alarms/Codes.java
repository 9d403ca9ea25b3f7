/*
 * Holds the alarms tab's label, tab images, page paths and the request codes Handler switches on.
 */
package com.caltarex.mgmt.servlet.alarms;

public class Codes {
	public static final String LABEL = "Alarms";
	public static final String ON_TAB = "/webadmin/jsp/alarms/alarmtabon.gif";
	public static final String OFF_TAB = "/webadmin/jsp/alarms/alarmtaboff.gif";
	/**
	 * Handler asks for alarm.list only for codes not above ALARM_LIST; every code above it
	 * requires alarm.clear.
	 */
	public static final int ALARM_LIST = 0;
	public static final int ALARM_HOST_SELECT = 1;
	public static final int ALARM_HOST_SELECT_YES = 2;
	public static final int ALARM_SELECT = 3;
	public static final int ALARM_SELECT_YES = 4;
	public static final String ALARM_PAGE = "/jsp/alarms/alarms.jsp";
	public static final String CLIENT_URL = "/webadmin/jsp/alarms/input.jsp";
}
