/*
 * Criterion that matches a short message by its message class, accepting the four values 0 to 3.
 * The private constructor leaves getInstance as the only way in, so every instance holds a valid
 * class. match compares it with the message's class, and includes, excludes and equals compare two
 * ClassCriterion objects by that value alone, deferring to the superclass when the other criterion
 * is of another type.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.sms.ShortMessage;

public class ClassCriterion extends Criterion {

	public final static short	CLASS_0	= 0;
	public final static short	CLASS_1	= 1;
	public final static short	CLASS_2	= 2;
	public final static short	CLASS_3	= 3;

	private short				classValue;

	private ClassCriterion(short classValue) {
		this.classValue = classValue;
	}

	protected int getClassValue() {
		return this.classValue;
	}

	/**
	 * Yields 1 or 0 rather than a boolean; a message that is not a ShortMessage makes the cast
	 * throw.
	 */
	public int match(ProxyletData message) {
		return ((ShortMessage) message).getMessageClass() == classValue ? 1 : 0;
	}

	public String toString() {
		String str = null;
		switch (classValue) {
		case CLASS_0:
			str = "0";
			break;
		case CLASS_1:
			str = "1";
			break;
		case CLASS_2:
			str = "2";
			break;
		case CLASS_3:
			str = "3";
			break;
		}
		return "[class=" + str + "]";
	}

	public static Criterion getInstance(short classValue) throws CriterionException {
		switch (classValue) {
		case CLASS_0:
		case CLASS_1:
		case CLASS_2:
		case CLASS_3:
			return new ClassCriterion(classValue);
		// Out-of-range values, including negatives, raise error code 1020 carrying the rejected
		// number as a string.
		default:
			throw new CriterionException(1020, String
					.valueOf(classValue));
		}
	}

	public boolean includes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + criterion);
		if (criterion instanceof ClassCriterion)
			return classValue == ((ClassCriterion) criterion).getClassValue();
		else
			return super.includes(criterion);
	}

	public boolean excludes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + criterion);
		if (criterion instanceof ClassCriterion)
			return classValue != ((ClassCriterion) criterion).getClassValue();
		else
			return super.excludes(criterion);
	}
	public boolean equals(Object o) {
		if (o instanceof ClassCriterion)
			return classValue == ((ClassCriterion) o).getClassValue();
		else
			return false;
	}

	public int getDepth() {
		return 1;
	}
}
