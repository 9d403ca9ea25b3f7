/*
 * Asks the user to confirm an action unless the matching confirmation property in the System
 * Configuration module turns the prompt off. Each option constant indexes both propNames and
 * queryStrings, so both arrays must stay in the constants' order. Several options share one
 * property; for example, host stop and host restart both read HostShutdown.
 */
package com.caltarex.mgmt.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

public class Confirm {

	public static final int HOST_START = 0;
	public static final int HOST_STOP = 1;
	public static final int HOST_RESTART = 2;
	public static final int UPGRADE_ALL = 3;
	public static final int UPGRADE_APP = 4;
	public static final int UPGRADE_HST = 5;
	public static final int INST_CREATE = 6;
	public static final int INST_RENAME = 7;
	public static final int INST_MOVE = 8;
	public static final int INST_DESTROY = 9;
	public static final int APP_START = 10;
	public static final int APP_RESTART = 11;
	public static final int APP_SHUTDOWN = 12;
	public static final int APP_COMMANDS = 13;
	public static final int ALARM_FLUSH = 14;
	public static final int ALARM_DELETE = 15;
	public static final int PROP_CHANGE = 16;
	public static final int PROP_CHANGE_CANCEL = 17;
	
	/**
	 * Property names indexed by option constant, with 18 entries, one per constant.
	 */
	private static final String[] propNames = {
		"watcher.confirm.HostStart", "watcher.confirm.HostShutdown", "watcher.confirm.HostShutdown",
		"watcher.confirm.AppUpgrade", "watcher.confirm.AppUpgrade", "watcher.confirm.AppUpgrade",
		"watcher.confirm.InstCreate", "watcher.confirm.InstUpdate", "watcher.confirm.InstUpdate",
		"watcher.confirm.InstDestroy", "watcher.confirm.AppStart", "watcher.confirm.AppRestart",
		"watcher.confirm.AppShutdown", "watcher.confirm.AppCommands", "watcher.confirm.AlarmFlush",
		"watcher.confirm.AlarmDelete", "watcher.confirm.PropChange",
		"watcher.confirm.PropChangeCancel"};
	
	/**
	 * Default prompts, indexed the same way and used by the two-argument confirm.
	 */
	private static final String[] queryStrings = {
		"This will start monitoring on this host", "This will stop monitoring on this host",
		"This will stop and restart monitoring on this host",
		"This will upgrade all applications on all hosts",
		"This will upgrade the selected application on all hosts",
		"This will upgrade the selected application on the selected host",
		"This will create a new application instance on the selected host",
		"This will rename this application instance",
		"This will move this application instance to the selected host",
		"This will permanently destroy this application instance",
		"This will start this application", "This will restart this application",
		"This will shutdown this application", "Parameter",
		"This will destroy all the alarms associated with this host",
		"This will destroy this alarm", "This will change the value of this property",
		"The value of this property has changed"};
	
	/**
	 * Uses the built-in prompt for the option; an option outside 0 to 17 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static boolean confirm(Component source, int option) {
		return confirm(source, option, queryStrings[option]);
	}
	
	public static boolean confirm(Component source, int option, String description) {
		boolean confirmSetting = true;
		try {
			// Any exception keeps the default of true, so the user is asked. A value reads as true
			// only when it is "true" in any letter case, so any other string skips the prompt.
			confirmSetting = Boolean.valueOf(
				(String) Gui.getManager().getPublicPropertyValue("System Configuration", propNames[option])
					.getValue()).booleanValue();
		} catch (Exception e) {
		}
		// With confirmation off this returns true without asking. Otherwise only YES returns true,
		// so closing the dialog counts as no.
		return confirmSetting
			&& JOptionPane.showConfirmDialog(source, description
				+ ".\n\nAre you sure you want to proceed?", "Confirmation",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION ? false : true;
	}
	
}
