/*
 * Answers an AJAX request with "yes" when the manager reports a group under the trimmed groupName
 * and "no" otherwise; a missing parameter is checked as an empty name.
 */
package com.caltarex.mgmt.servlet.ajax.handlers;

import com.caltarex.mgmt.servlet.MgmtServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class checkGroupName implements IAjaxHandler {
	public String Process(HttpServletRequest req, HttpServletResponse res) {
		String result = "yes";
		String groupName = (req.getParameter("groupName") == null) ? "" : req
				.getParameter("groupName");
		if (!MgmtServlet.getManager().isGroupExit(groupName.trim())) {
			result = "no";
		}
		return result;
	}
}
