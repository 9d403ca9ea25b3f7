package com.caltarex.mgmt.api;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of the operations done through the management tools: who did what to which host,
 * instance or property, and when. The records are appended, one a line, to
 * $INSTALL_DIR/var/log/operation.log (environment.INSTALL_DIR in environment.properties).
 */
public class OperationLog {

	/**
	 * Returns the operation log, or null when its file cannot be opened.
	 */
	public static synchronized OperationLog getInstance() {
		if (instance == null) {
			try {
				String dir = new Config("environment.properties").getString("environment.INSTALL_DIR");
				File file = new File(dir, "var/log/operation.log");
				file.getParentFile().mkdirs();
				instance = new OperationLog(new PrintWriter(new FileWriter(file, true), true));
			} catch (Exception e) {
				System.err.println("no operation log: " + e);
			}
		}
		return instance;
	}

	private OperationLog(PrintWriter out) {
		this.out = out;
	}

	/**
	 * Sets who does the next operations ("user@host").
	 */
	public void setCurrentUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @param op 0 added to the known hosts, 1 removed from them, 2 monitoring started, 3 stopped
	 */
	public void host(String host, int op) {
		record("host " + host + ": " + text(HOST_OPS, op));
	}

	/**
	 * @param op 0 created, 1 destroyed, 2 upgraded, 3 renamed, 4 started, 5 stopped, 8 moved
	 */
	public void instance(String app, String host, String instance, int op) {
		record("instance " + instance + " of " + app + " on " + host + ": " + text(INSTANCE_OPS, op));
	}

	/**
	 * @param op 0 viewed, 1 updated
	 * @param old the value before an update, else null
	 */
	public void property(String module, int op, String property, String title, String value, String old) {
		record("property " + property + " (" + title + ") of " + module + ": " + text(PROPERTY_OPS, op) + " = " + value
				+ ((old == null) ? "" : " (was " + old + ")"));
	}

	private static String text(String[] ops, int op) {
		return (op >= 0 && op < ops.length && ops[op] != null) ? ops[op] : "operation " + op;
	}

	private synchronized void record(String what) {
		out.println(DATE_FORMAT.format(new Date()) + " " + userId + " " + what);
	}

	private static final String[] HOST_OPS = { "added to the known hosts", "removed from the known hosts",
			"monitoring started", "monitoring stopped" };
	private static final String[] INSTANCE_OPS = { "created", "destroyed", "upgraded", "renamed", "started",
			"stopped", null, null, "moved" };
	private static final String[] PROPERTY_OPS = { "viewed", "updated" };
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static OperationLog instance;
	private final PrintWriter out;
	private volatile String userId;
}
