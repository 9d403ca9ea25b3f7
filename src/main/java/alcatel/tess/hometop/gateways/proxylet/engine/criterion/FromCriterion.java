package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

import java.util.Calendar;

/**
 * Criterion matching when the current calendar value is at least the one of
 * the wrapped calendar criterion.
 */
public class FromCriterion extends Criterion {
	/**
	 * Wrapped criterion whose field and value give the lower bound; the bound itself still
	 * matches.
	 */
	private CalendarCriterion c;

	private FromCriterion(CalendarCriterion c) {
		this.c = c;
	}

	protected CalendarCriterion getCriterion() {
		return c;
	}

	/**
	 * {@inheritDoc}
	 */
	public int match(ProxyletData p) {
		// The current time is read again on every call; the request data is not used.
		return c.from(Calendar.getInstance()) ? 1 : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return "[ from " + c.toString() + " ]";
	}

	/**
	 * Always returns a new, unsimplified instance.
	 */
	public static Criterion getInstance(CalendarCriterion c) {
		return new FromCriterion(c);
	}

	/**
	 * Returns true if this criterion includes the specified one.
	 */
	public boolean includes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + c);
		if (c instanceof FromCriterion) {
			CalendarCriterion cc = ((FromCriterion) c).getCriterion();
			return (this.c.getClass().getName().equals(
					cc.getClass().getName())) ? this.c.getValue() >= cc
					.getValue() : false;
		}

		return super.includes(c);
	}

	/**
	 * Returns true if this criterion excludes the specified one.
	 */
	public boolean excludes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + c);
		// "from x" and "until y" on the same field cannot both match when x > y. For example, from
		// date=20 and until date=10.
		if (c instanceof UntilCriterion) {
			CalendarCriterion cc = ((UntilCriterion) c).getCriterion();
			return (this.c.getClass().getName().equals(
					cc.getClass().getName())) ? this.c.getValue() > cc
					.getValue() : false;
		}

		return super.excludes(c);
	}

	/**
	 * Returns 1 + getDepth() of the containing CalendarCriterion.
	 */
	public int getDepth() {
		return 1 + c.getDepth();
	}

}
