package com.caltarex.mgmt.api;

/**
 * A message (an alarm) raised on a host of the platform.
 */
public interface MessageAPI {

	/**
	 * Returns the host the message comes from, "" when it comes from no host.
	 */
	public String getHost();
}
