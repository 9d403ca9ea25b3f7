/*
 * Compares one calendar field read from the current time with a value that a subclass supplies. It
 * has an exact check (match), a lower-bound check (from) and an upper-bound check (until).
 * includes and excludes compare values only when the other criterion wraps the same concrete
 * class, and otherwise defer to Criterion.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

import java.util.Calendar;

/**
 * Base class for criteria comparing a calendar field with a configured value.
 */
public abstract class CalendarCriterion extends Criterion {
	public abstract int getValue();

	public abstract int getValue(Calendar c);

	public boolean match(Calendar c) {
		return (getValue(c) == getValue());
	}

	public boolean from(Calendar c) {
		return (getValue(c) >= getValue());
	}

	public boolean until(Calendar c) {
		return (getValue(c) <= getValue());
	}

	public int match(ProxyletData proxylet) {
		// The proxylet data is ignored. The result is 1 on a match and 0 otherwise.
		return match(Calendar.getInstance()) ? 1 : 0;
	}

	public static Criterion getInstance(String value) throws CriterionException {
		// "*" or "**" means any value and yields TrueCriterion. A null result tells subclass
		// factories such as DateCriterion's to build their own instance.
		return (("*".equals(value) || "**".equals(value)) ? (Criterion) TrueCriterion.getInstance()
				: null);
	}

	/**
	 * Returns true if this criterion includes the specified one.
	 */
	public boolean includes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + c);
		if (c instanceof FromCriterion) {
			CalendarCriterion c2 = ((FromCriterion) c).getCriterion();
			// Requiring identical classes keeps different fields from being compared. For example,
			// date=15 against from date=10 gives 15 >= 10, so it is included.
			return (getClass().getName().equals(c2.getClass().getName())) ? getValue() >= c2
					.getValue() : false;
		}

		if (c instanceof UntilCriterion) {
			CalendarCriterion c2 = ((UntilCriterion) c).getCriterion();
			return (getClass().getName().equals(c2.getClass().getName())) ? getValue() <= c2
					.getValue() : false;
		}

		return super.includes(c);
	}

	/**
	 * Returns true if this criterion excludes the specified one.
	 */
	public boolean excludes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + c);
		if (c instanceof FromCriterion) {
			CalendarCriterion c2 = ((FromCriterion) c).getCriterion();
			// For example, date=5 against from date=10 gives 5 < 10, so it is excluded.
			return (getClass().getName().equals(c2.getClass().getName())) ? getValue() < c2
					.getValue() : false;
		}

		if (c instanceof UntilCriterion) {
			CalendarCriterion c2 = ((UntilCriterion) c).getCriterion();
			return (getClass().getName().equals(c2.getClass().getName())) ? getValue() > c2
					.getValue() : false;
		}

		return super.excludes(c);
	}
}
