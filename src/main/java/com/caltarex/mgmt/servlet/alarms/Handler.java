/*
 * Plugs the alarms tab into the management servlet: it names the tab, maps each client request
 * code to a rights operation and runs the request against the shared AlarmList. A list request
 * returns the list. A flush of a host or a delete of one alarm first stores the request in the
 * session and may return a confirmation page that points to the matching YES code. On that code
 * the stored request is read back and the list is changed.
 */
package com.caltarex.mgmt.servlet.alarms;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.ConfBean;
import com.caltarex.mgmt.servlet.Confirm;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PageRefresh;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Handler implements PluginInterface {
	public String getLabel() {
		return Codes.LABEL;
	}

	public String getOnTab() {
		return Codes.ON_TAB;
	}

	public String getOffTab() {
		return Codes.OFF_TAB;
	}

	public String getUrl() {
		return Codes.CLIENT_URL;
	}

	public void initPlugin(Plugin plugin) throws ServletException {
		// The static sink of AlarmList.addAlarm, which took the alarms of the manager's start.
		alarmList = AlarmList.sink();
	}

	public void destroyPlugin() {
	}

	public ResponseBean processClientRequest(ServletConfig config, HttpSession session, HttpServletRequest request) {
		// Both request methods read the parsed request from the alarmsRequest attribute and return
		// null when it is absent.
		Request req = (Request) request.getAttribute("alarmsRequest");
		if (req == null)
			return null;
		int code = req.getCode();
		// A code of -1 is handled as the plain list.
		if (code == -1)
			code = Codes.ALARM_LIST;
		Request initialReq = null;
		switch (code) {
		case Codes.ALARM_LIST:
			MgmtServlet.logEvent("Message list requested by the client");
			PageRefresh.setRefresh(session, 1, 5, Codes.CLIENT_URL);
			return alarmList;
		case Codes.ALARM_HOST_SELECT:
			session.setAttribute("alarmsInitialRequest", req);
			// When no confirmation is needed, the case falls through into ALARM_HOST_SELECT_YES,
			// which flushes at once using the request just stored.
			if (Confirm.needConfirm(15)) {
				MgmtServlet.logEvent("Getting confirmation for alarms flush host " + req.getHost());
				return new ConfBean(Codes.CLIENT_URL + "?code=" + Codes.ALARM_HOST_SELECT_YES, Codes.CLIENT_URL,
						Confirm.getQueryString(15));
			}
		case Codes.ALARM_HOST_SELECT_YES:
			// A YES code that arrives without an earlier select in this session finds nothing
			// stored and only shows the list.
			if ((initialReq = (Request) session.getAttribute("alarmsInitialRequest")) == null) {
				MgmtServlet.logEvent("Unable to retrieve initial request information");
				return alarmList;
			}
			MgmtServlet.logEvent("Flushing all alarms for host " + initialReq.getHost());
			alarmList.flushHostAlarms(initialReq.getHost());
			PageRefresh.setRefresh(session, 1, 5, Codes.CLIENT_URL);
			return alarmList;
		case Codes.ALARM_SELECT:
			session.setAttribute("alarmsInitialRequest", req);
			// Same two-step pattern as the host flush. The stored id is the alarm's index in that
			// host's list counted from the oldest.
			if (Confirm.needConfirm(16)) {
				MgmtServlet.logEvent("Getting user confirmation for alarm delete (" + req.getId() + "), host " + req.getHost());
				return new ConfBean(Codes.CLIENT_URL + "?code=" + Codes.ALARM_SELECT_YES, Codes.CLIENT_URL,
						Confirm.getQueryString(16));
			}
		// Reached by fall-through from ALARM_SELECT when no confirmation is needed, as with the
		// host flush.
		case Codes.ALARM_SELECT_YES:
			if ((initialReq = (Request) session.getAttribute("alarmsInitialRequest")) == null) {
				MgmtServlet.logEvent("Unable to retrieve initial request information");
				return alarmList;
			}
			MgmtServlet.logEvent("Deleting alarm at index " + initialReq.getId() + " for host " + initialReq.getHost());
			alarmList.removeAlarm(initialReq.getHost(), initialReq.getId());
			PageRefresh.setRefresh(session, 1, 5, Codes.CLIENT_URL);
			return alarmList;
		default:
			MgmtServlet.logEvent("Unknown command code received: " + code);
			return null;
		}
	}

	public RightsOperation acceptClientRequest(ServletConfig config, HttpSession session, HttpServletRequest request) {
		Request req = (Request) request.getAttribute("alarmsRequest");
		if (req == null)
			return null;
		RightsOperation op = new RightsOperation();
		// the list needs alarm.list; a flush or a delete, alarm.clear
		op.setName((req.getCode() > Codes.ALARM_LIST) ? "alarm.clear" : "alarm.list");
		return op;
	}

	public String getOperationList(String i18nPrefix) {
		// The same two names that acceptClientRequest assigns.
		return "alarm.list,alarm.clear";
	}

	public boolean getHidden() {
		return false;
	}

	/**
	 * Set by initPlugin and null until then, so initPlugin must run before processClientRequest.
	 */
	private AlarmList alarmList;
}
