/*
 * Criterion that matches a short message when its getState value equals the stored side, 1 (stack)
 * or 2 (client). getInstance is the only path to the constructor and rejects anything else.
 * includes, excludes and equals compare sides between two SideCriterion objects and defer to the
 * superclass for other criterion types.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.sms.ShortMessage;

public class SideCriterion extends Criterion {

	public final static int	STACK_SIDE	= 1;
	public final static int	CLIENT_SIDE	= 2;

	private int				side;

	private SideCriterion(int side) {
		this.side = side;
	}

	protected int getSide() {
		return this.side;
	}

	/**
	 * Any state other than the stored side, including values outside 1 and 2, gives 0.
	 */
	public int match(ProxyletData message) {
		return ((ShortMessage) message).getState() == side ? 1 : 0;
	}

	public String toString() {
		String str = null;
		switch (side) {
		case STACK_SIDE:
			str = "stack";
			break;
		case CLIENT_SIDE:
			str = "client";
			break;
		}
		return "[side=" + str + "]";
	}

	public static Criterion getInstance(int side) throws CriterionException {
		switch (side) {
		case STACK_SIDE:
		case CLIENT_SIDE:
			return new SideCriterion(side);
		// A side such as 0 or 3 raises error code 1040 with the value as text.
		default:
			throw new CriterionException(1040, String
					.valueOf(side));
		}
	}

	public boolean includes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + criterion);
		if (criterion instanceof SideCriterion)
			return side == ((SideCriterion) criterion).getSide();
		else
			return super.includes(criterion);
	}

	public boolean excludes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + criterion);
		if (criterion instanceof SideCriterion)
			return side != ((SideCriterion) criterion).getSide();
		else
			return super.excludes(criterion);
	}
	public boolean equals(Object o) {
		if (o instanceof SideCriterion)
			return side == ((SideCriterion) o).getSide();
		else
			return false;
	}

	public int getDepth() {
		return 1;
	}
}
