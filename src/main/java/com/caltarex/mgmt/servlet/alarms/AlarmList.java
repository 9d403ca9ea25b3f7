/*
 * Keeps the alarms received so far, grouped by host, in one shared AlarmList that the static
 * addAlarm fills and the alarms page reads through getHostCount and getHostAlarms. Each host has
 * one AlarmBean, created on its first alarm, whose list holds the newest alarm first.
 */
package com.caltarex.mgmt.servlet.alarms;

import com.caltarex.mgmt.api.MessageAPI;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Vector;

public class AlarmList implements ResponseBean {
	public String getPageFile() {
		return "/jsp/alarms/alarms.jsp";
	}

	private Vector hostBeans = new Vector();

	/**
	 * The constructor publishes itself as the static instance; the static field's initializer then
	 * assigns the same object again.
	 */
	AlarmList() {
		alarmList = this;
	}

	private static AlarmList alarmList = new AlarmList();

	static AlarmList sink() {
		return alarmList;
	}

	public class AlarmBean {
		private String hostName = null;
		private Vector alarms = new Vector();

		public AlarmBean(String hostName) {
			this.hostName = hostName;
		}

		public String getHost() {
			return hostName;
		}

		public int getAlarmCount() {
			return alarms.size();
		}

		public MessageAPI getAlarm(int i) {
			return (MessageAPI) alarms.elementAt(i);
		}

		void addAlarm(MessageAPI a) {
			// Newest first, so index 0 is always the latest alarm; removeAlarm counts from the
			// oldest, so a new alarm moves no index a page has shown.
			alarms.add(0, a);
		}

		void removeAlarm(int index) {
			// Converts an oldest-first index into a position in the newest-first vector: with
			// alarms [C, B, A] and index 0, position 2 is removed, which is A. An index outside
			// the list makes Vector throw.
			alarms.remove(alarms.size() - 1 - index);
		}
	}

	public int getHostCount() {
		return hostBeans.size();
	}

	public AlarmBean getHostAlarms(int i) {
		return (AlarmBean) hostBeans.elementAt(i);
	}

	public static void addAlarm(MessageAPI msg) {
		if (alarmList == null)
			return;
		alarmList.addAlarmInstance(msg);
	}

	private void addAlarmInstance(MessageAPI msg) {
		String host = msg.getHost();
		// Alarms without a host are filed under the name "none".
		if (host.equals(""))
			host = "none";
		AlarmBean ab = getHostAlarms(host);
		if (ab == null) {
			ab = new AlarmBean(host);
			hostBeans.add(ab);
		}
		ab.addAlarm(msg);
	}

	AlarmBean getHostAlarms(String host) {
		for (int i = 0; i < hostBeans.size(); i++) {
			AlarmBean ab = (AlarmBean) hostBeans.elementAt(i);
			if (ab.getHost().equals(host))
				return ab;
		}
		return null;
	}

	void flushHostAlarms(String host) {
		for (int i = 0; i < hostBeans.size(); i++) {
			if (((AlarmBean) hostBeans.elementAt(i)).getHost().equals(host)) {
				hostBeans.remove(i);
				return;
			}
		}
	}

	void removeAlarm(String host, int index) {
		for (int i = 0; i < hostBeans.size(); i++) {
			AlarmBean ab = (AlarmBean) hostBeans.elementAt(i);
			if (ab.getHost().equals(host)) {
				ab.removeAlarm(index);
				return;
			}
		}
	}
}
