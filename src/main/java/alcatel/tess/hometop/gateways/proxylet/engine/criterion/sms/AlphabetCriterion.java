/*
 * Criterion that matches a short message when its alphabet code equals the stored one, which is 0,
 * 1 or 2. Instances are built only through getInstance, which rejects any other code. match,
 * includes, excludes and equals all compare that single stored code, while includes and excludes
 * hand any other criterion type to the superclass.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.sms.ShortMessage;

public class AlphabetCriterion extends Criterion {

	public final static short	ALPHABET_DEF	= 0;
	public final static short	ALPHABET_8BIT	= 1;
	public final static short	ALPHABET_UCS2	= 2;

	private short				alphabet;

	private AlphabetCriterion(short alphabet) {
		this.alphabet = alphabet;
	}

	protected int getAlphabet() {
		return this.alphabet;
	}

	/**
	 * Returns 1 on a match and 0 otherwise; the message must be a ShortMessage or the cast throws
	 * ClassCastException.
	 */
	public int match(ProxyletData message) {
		return ((ShortMessage) message).getAlphabet() == alphabet ? 1 : 0;
	}

	public String toString() {
		String str = null;
		switch (alphabet) {
		case ALPHABET_DEF:
			str = "default";
			break;
		case ALPHABET_8BIT:
			str = "8-bit";
			break;
		case ALPHABET_UCS2:
			str = "ucs2";
			break;
		}
		// An alphabet outside the three constants would leave str null, but the private
		// constructor and getInstance's check keep that from happening; for example 1 prints as
		// "[alphabet=8-bit]".
		return "[alphabet=" + str + "]";
	}

	public static Criterion getInstance(short alphabet) throws CriterionException {
		switch (alphabet) {
		case ALPHABET_DEF:
		case ALPHABET_8BIT:
		case ALPHABET_UCS2:
			return new AlphabetCriterion(alphabet);
		// Any other value, e.g. 5, fails with error code 1010 and the value "5" as text.
		default:
			throw new CriterionException(1010, String
					.valueOf(alphabet));
		}
	}

	public boolean includes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + criterion);
		if (criterion instanceof AlphabetCriterion)
			return alphabet == ((AlphabetCriterion) criterion).getAlphabet();
		else
			return super.includes(criterion);
	}

	public boolean excludes(Criterion criterion) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + criterion);
		if (criterion instanceof AlphabetCriterion)
			return alphabet != ((AlphabetCriterion) criterion).getAlphabet();
		else
			return super.excludes(criterion);
	}
	public boolean equals(Object o) {
		if (o instanceof AlphabetCriterion)
			return alphabet == ((AlphabetCriterion) o).getAlphabet();
		else
			return false;
	}

	public int getDepth() {
		return 1;
	}
}
