/*
 * Serves the manual user list requests. On plugin start it copies fetch tuning values from the
 * plugin parameters into ManualUserList's static fields and loads the first snapshot. For each
 * request it reads the Request stored in the "usersRequest" attribute and acts on its code: 8 to
 * 11 move the page offset, 13 runs a command on one matching user, and 14 resyncs from the cache.
 * A fresh ManualUserList then builds the page. The rights check for code 14 is mapped to one fixed
 * right name.
 */
package com.caltarex.mgmt.servlet.users.manual;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.users.Handler;
import com.caltarex.mgmt.servlet.users.Request;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ManualHandler extends Handler
{
	public void initPlugin(Plugin p) throws ServletException{
		// Read config params
		try{
			// All four values are parsed in one try block. If one is missing or not a number, the
			// fields already set keep their new values and the rest keep their previous ones. The
			// log line below shows what is actually in effect.
			ManualUserList.ENTRIES_PER_FETCH = Integer.valueOf(p.getParameter(ManualUserList.NUMBERS_PER_FETCH_KEY)).intValue();
			ManualUserList.TICK_TOCK = Integer.valueOf(p.getParameter(ManualUserList.TICK_TOCK_KEY)).intValue();
			ManualUserList.MAX_NUMBERS_TO_FETCH = Integer.valueOf(p.getParameter(ManualUserList.MAX_NUMBERS_TO_FETCH_KEY)).intValue();
			ManualUserList.REST_INTERVAL = Integer.valueOf(p.getParameter(ManualUserList.REST_INTERVAL_KEY)).intValue();
		}catch(Exception e){
			MgmtServlet.logEvent("Failed to load parameters of Plugin ManualUserList.");
			e.printStackTrace();
		}
		MgmtServlet.logEvent("PARAM LOADED: \n\t ENTRIES_PER_FETCH:\t" + ManualUserList.ENTRIES_PER_FETCH + 
				"\n\t TICK_TOCK:\t" + ManualUserList.TICK_TOCK +
				"\n\t MAX_NUMBERS_TO_FETCH:\t" + ManualUserList.MAX_NUMBERS_TO_FETCH +
				"\n\t REST_INTERVAL:\t" + ManualUserList.REST_INTERVAL);
		// load the first data
		ManualUserList.syncUserData();
	}

	public void destroyPlugin() {
		
	}

	/** Requests with code 14 are checked against the "user.command" right instead of the command used */
	public RightsOperation acceptClientRequest(ServletConfig config, HttpSession session, HttpServletRequest request)
	{
		RightsOperation op = super.acceptClientRequest(config, session, request);
		// Only a non-null result from the base check is renamed; a null result is returned
		// unchanged.
		if (op != null) {
			Request req = (Request) request.getAttribute("usersRequest");
			if ((req != null) && (req.getCode() == 14))
				op.setName("user.command");
		}
		return op;
	}
	
	public ResponseBean processClientRequest(ServletConfig config, HttpSession session, HttpServletRequest request)
	{
		Request req = (Request) request.getAttribute("usersRequest");
		if (req == null) return null;
		ManualUserList mul = new ManualUserList();
		int code = req.getCode();
		int order = req.getOrder();
		int offset = req.getOffset();
		String syncStatus = "ok";
		// An offset of -1 is treated as the first page.
		if(offset == -1){
			offset = 0;
		}
		switch (code)
		{
			case 13 :
				String userName = req.getType() + " user, location = " + req.getLocation() + ", info = " + req.getInfo();
				MgmtServlet.logEvent("User command (" + req.getCommand() + ") for " + userName);
				// findUser also removes the matching user from the shared collection, so the page
				// built below no longer lists it.
				SysUser u = mul.findUser(req.getIpAddress(), req.getType(), req.getLocation(), req.getInfo());
				if (u == null)
				{
					MgmtServlet.logEvent(userName + " is not active anymore");
					return new ErrorBean("/webadmin/jsp/users/input.jsp", userName + " is not active anymore");
				}
				else
				{
					MgmtServlet.logEvent("user key: " + new String(u.getKey().getIpKey()));
					u.getUserInterface().execute(u, req.getCommand());
				}
				break;
			// Next and previous step by LINES rows (15). getDisplayList clamps a negative result
			// to 0 and moves an offset past the end to the start of the last page.
			case 9:offset += ManualUserList.LINES;break;
			case 8:offset -= ManualUserList.LINES;break;
			case 10:offset = 0;break;
			// Integer.MAX_VALUE is always past the end, so getDisplayList snaps it to the start of
			// the last page.
			case 11:offset = Integer.MAX_VALUE ;break;
			case 14:
				// The result is "ok", "frozen" or "progress" and is passed on as the bean's
				// refresh status.
				syncStatus = ManualUserList.syncUserData();
				break;
			default :
				MgmtServlet.logEvent("Unknown command code received: " + code);
				break;
		}
		// The page is built for every code, including unknown codes and after a command has run.
		DisplayUserListBean dul = mul.getDisplayList(order, offset, req.getQueryType(), req.getQueryValue());
		dul.setRefreshStatus(syncStatus);
		return dul;
	}
	
}
