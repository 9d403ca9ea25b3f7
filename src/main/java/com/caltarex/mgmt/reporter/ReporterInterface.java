/*
 * Callbacks Reporter calls from its background threads: statistics pulled on each reporting cycle,
 * and addressing, property and command events pushed by the listening thread.
 */
package com.caltarex.mgmt.reporter;

import com.caltarex.mgmt.bos.UserMessage;

import java.util.Set;

public interface ReporterInterface {
	int[] getStatistics();

	void addressingInformationReceived(String add, String app, int listenid, String instance, String[] stacknames, int[] listenids, boolean active);

	void propertiesUpdated(Set entries);

	void applicationCommandReceived(int code, String replyTo, UserMessage userMessage);
}
