/*
 * Criterion that matches a short message whose getType value equals the stored type, 0 (hex) or 1
 * (text). The factory takes a short but stores it as an int, and only the two constants pass its
 * check. includes, excludes and equals compare the stored type between TypeCriterion objects and
 * use the superclass for other kinds.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.sms.ShortMessage;

public class TypeCriterion extends Criterion {

	public final static short	TYPE_HEX	= 0;
	public final static short	TYPE_TEXT	= 1;

	private int					type;

	private TypeCriterion(int type) {
		this.type = type;
	}

	protected int getType() {
		return this.type;
	}

	public int match(ProxyletData message) {
		return ((ShortMessage) message).getType() == type ? 1 : 0;
	}

	/**
	 * For example type 1 prints as "[type=text]"; other values cannot occur because the
	 * constructor is private.
	 */
	public String toString() {
		String str = null;
		switch (type){
		case TYPE_HEX:
			str = "hex";
			break;
		case TYPE_TEXT:
			str = "text";
			break;
		}
		return "[type=" + str + "]";
	}

	public static Criterion getInstance(short type) throws CriterionException {
		switch (type) {
		case TYPE_HEX:
		case TYPE_TEXT:
			return new TypeCriterion(type);
		// Rejected types raise error code 1030 carrying the value as text.
		default:
			throw new CriterionException(1030, String
					.valueOf(type));
		}
	}

	public boolean includes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + criterion);
		if (criterion instanceof TypeCriterion)
			return type == ((TypeCriterion)criterion).getType();
		else
			return super.includes(criterion);
	}

	public boolean excludes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + criterion);
		if (criterion instanceof TypeCriterion)
			return type != ((TypeCriterion)criterion).getType();
		else
			return super.excludes(criterion);
	}
	public boolean equals(Object o) {
		if (o instanceof TypeCriterion)
			return type == ((TypeCriterion) o).getType();
		else
			return false;
	}

	public int getDepth() {
		return 1;
	}
}
