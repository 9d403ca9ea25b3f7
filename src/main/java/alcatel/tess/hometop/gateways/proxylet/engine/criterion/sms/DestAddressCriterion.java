/*
 * Regular-expression criterion on the destination address of a short message. getInstance first
 * lets RegexpCriterion.getInstance handle the pattern and builds a DestAddressCriterion only when
 * that returns null. match then tests each address of a submit message, or the single destination
 * address of any other short message.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.RegexpCriterion;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.sms.ShortMessage;
import com.caltarex.proxylet.sms.SubmitMessage;

import java.util.Enumeration;

public class DestAddressCriterion extends RegexpCriterion {

	private DestAddressCriterion(String regexp) throws CriterionException {
		super(regexp);
	}

	public int match(ProxyletData message) {
		if (message instanceof SubmitMessage)
			return matchSubmitMessage((SubmitMessage) message);
		else
			return super.match(((ShortMessage) message).getDestinationAddress()) ? 1 : 0;
	}

	/**
	 * Stops at the first address the pattern matches and returns 1; an empty list or no match at
	 * all gives 0.
	 */
	public int matchSubmitMessage(SubmitMessage message) {
		Enumeration addresses = message.getDestinationAddresses();
		while (addresses.hasMoreElements()) {
			if (super.match((String) addresses.nextElement()))
				return 1;
		}
		return 0;
	}

	public String toString() {
		return "[destAddress=" + this.getRegexp() + "]";
	}

	public static Criterion getInstance(String regexp) throws CriterionException {
		Criterion tmp = RegexpCriterion.getInstance(regexp);
		if (null != tmp)
			return tmp;
		else
			return new DestAddressCriterion(regexp);
	}
	/**
	 * Compares only with other DestAddressCriterion objects, so an equal pattern held by another
	 * RegexpCriterion subclass is not equal.
	 */
	public boolean equals(Object o) {
		if (o instanceof DestAddressCriterion)
			return super.equals(o);
		else
			return false;
	}
}
