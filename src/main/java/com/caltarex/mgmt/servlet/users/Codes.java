/*
 * Constant table for the users plugin: the tab label and images, page and refresh paths, the
 * request codes that Handler switches on, and the refresh status strings. Codes TYPE through DATE
 * also serve as sort keys for UserList.setSortOrder and as query types for its filter.
 */
package com.caltarex.mgmt.servlet.users;

public class Codes {

	public static final String LABEL = "Users";
	public static final String ON_TAB = "/webadmin/jsp/users/usrtabon.gif";
	public static final String OFF_TAB = "/webadmin/jsp/users/usrtaboff.gif";

	// If USER_LIST, then no action is taken except updating the display
	public static final int USER_LIST = 0;
	/**
	 * Values 1 to 7 are passed unchanged as the sort order, so they must stay distinct from the
	 * paging and command codes 8 to 14.
	 */
	public static final int TYPE = 1;
	public static final int CLID = 2;
	public static final int IP = 3;
	public static final int WTLS = 4;
	public static final int LOCATION = 5;
	public static final int INFO = 6;
	public static final int DATE = 7;
	public static final int LIST_PREV = 8;
	public static final int LIST_NEXT = 9;
	public static final int LIST_FIRST = 10;
	public static final int LIST_LAST = 11;
	public static final int LIST_OFFSET = 12;
	public static final int USER_COMMAND = 13;
	public static final int REFRESH_LIST = 14;

	public static final String REFRESH_STATUS_OK = "ok";
	public static final String REFRESH_STATUS_IN_PROGRESS = "progress";
	public static final String REFRESH_STATUS_IN_FROZEN = "frozen";
	public static final String USER_PAGE = "/jsp/users/users.jsp";
	public static final String STATIC_USER_PAGE = "/jsp/users/static_users.jsp";
	public static final String CLIENT_URL = "/webadmin/jsp/users/input.jsp";
	public static final String REFRESH_URL = "/webadmin/jsp/users/content.jsp";
}
