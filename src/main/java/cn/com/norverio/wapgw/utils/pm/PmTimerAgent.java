/*
 * Timer performance-measurement agent that initialises itself with the timer prefix from
 * PmConstants, reports version 1.0 and rejects every management command with
 * UnsupportedOperationException.
 */
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.mgmt.CommandEvent;

public class PmTimerAgent extends PmAgent {

	public PmTimerAgent() {
		super();
		this.init(PmConstants.MMS_PM_TIMER_AGENT_PREFIX);
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public void commandEvent(CommandEvent ce) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
