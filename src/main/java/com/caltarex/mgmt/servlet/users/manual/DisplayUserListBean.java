/*
 * Holds one page of SysUser rows together with the paging, sort and filter settings that produced
 * it, and names the JSP used to show it. ManualUserList.getDisplayList creates it and fills the
 * rows through addSysUser. ManualHandler then sets the refresh status and returns it.
 */
package com.caltarex.mgmt.servlet.users.manual;

import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Vector;

public class DisplayUserListBean implements ResponseBean
{
	/**
	 * Formatted time of the last sync attempt, as passed in by ManualUserList.
	 */
	private String syncTime;
	private String refreshStatus;
	/**
	 * Size of the whole user collection, not of the filtered page.
	 */
	private int currentUsers;
	private Vector userList;
	/**
	 * Index of the first row of this page within the filtered, sorted list.
	 */
	private int offset;
	private int order;
	private int queryType;
	private String queryValue;
	
	public DisplayUserListBean(String syncTime, int currentUsers, int offset, int order, int queryType, String queryValue)
	{
		// Starts empty; rows are appended one at a time through addSysUser.
		this.userList = new Vector();
		this.syncTime = syncTime;
		this.currentUsers = currentUsers;
		this.offset = offset;
		this.order = order;
		this.queryType = queryType;
		this.queryValue = queryValue;
	}

	public String getPageFile()
	{
		return "/jsp/users/static_users.jsp";
	}
	
	public void addSysUser(SysUser user) {
		this.userList.add(user);
	}
	
	public String getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(String syncTime) {
		this.syncTime = syncTime;
	}

	public int getCurrentUsers() {
		return currentUsers;
	}

	public void setCurrentUsers(int currentUsers) {
		this.currentUsers = currentUsers;
	}

	public Vector getUserList() {
		return userList;
	}

	public void setUserList(Vector userList) {
		this.userList = userList;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public String getQueryValue() {
		return queryValue;
	}

	public void setQueryValue(String queryValue) {
		this.queryValue = queryValue;
	}
	
	public String getRefreshStatus() {
		return refreshStatus;
	}

	public void setRefreshStatus(String refreshStatus) {
		this.refreshStatus = refreshStatus;
	}
	
	
}
