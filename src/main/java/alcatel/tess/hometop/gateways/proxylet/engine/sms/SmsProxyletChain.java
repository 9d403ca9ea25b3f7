/*
 * Picks, for one SMS message or report, the next proxylet whose criteria match, keeping the scan
 * position in the object's own state word so processing can stop and later resume.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.Context;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletData;

public class SmsProxyletChain extends ProxyletChain {
	public static final int SUBMIT_MESSAGE_CHAIN = 3;
	public static final int DELIVER_MESSAGE_CHAIN = 1;
	public static final int DELIVER_REPORT_CHAIN = 2;

	public SmsProxyletChain(Context context, int type) {
		super(context, type);
	}

	@Override
	public Proxylet nextProxylet(ProxyletStateTracker tracker) {
		int state = tracker.getProxyletState();
		// The low 30 bits hold the index and bit 30 marks a matched position; for state 0x40000002
		// the position is 2, and proxylets[2] is returned without running match again.
		int position = state & 0x3FFFFFFF;
		// a set flag bit means the proxylet at this position was already matched
		if (state != position)
			return this.proxylets[position];
		for (int i = position; i < this.proxylets.length; i++) {
			if (!(match(i, tracker)))
				continue;
			// Flags the match so that a later call, for example after the engine returned early
			// for a proxylet that may block, hands back this same proxylet.
			tracker.setProxyletState(0x40000000 | i);
			return this.proxylets[i];
		}
		// A state equal to the length leaves nothing to scan, so every further call also returns
		// null.
		tracker.setProxyletState(this.proxylets.length);
		return null;
	}

	public boolean match(int index, ProxyletStateTracker data) {
		// Only a criteria result of exactly 1 counts as a match; the tracker must also be a
		// ProxyletData, or the cast throws.
		return (this.criteria[index].match((ProxyletData) data) == 1);
	}
}
