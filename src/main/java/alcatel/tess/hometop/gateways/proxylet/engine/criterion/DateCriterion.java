package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.util.Calendar;

/**
 * Criterion matching the day of the month.
 */
public class DateCriterion extends CalendarCriterion {

	/**
	 * Day of the month, always between 1 and 31 once constructed.
	 */
	private int date;

	private DateCriterion(String d) throws CriterionException {
		if (d == null) {
			throw new CriterionException(220, d);
		}

		try {
			date = Integer.parseInt(d);
			// The value is not checked against the length of any month: 31 never matches in a
			// shorter month.
			if (date < 1 || date > 31) {
				throw new CriterionException(220, d);
			}
		} catch (NumberFormatException nfe) {
			throw new CriterionException(220, d);
		}
	}

	public int getValue() {
		return date;
	}

	public int getValue(Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return "[date=" + date + "]";
	}

	/**
	 * Returns an instance of a DateCriterion from the given String.
	 * 
	 * @param period
	 *            The String specifying the period. This String must be a number
	 *            between 1 and 31.
	 * @return An instance of a new criterion
	 * @throws CriterionException
	 *             if the string argument is not a number between 1 and 31
	 *             (included)
	 */
	public static Criterion getInstance(String period)
			throws CriterionException {
		// "*" or "**" gives the TrueCriterion rather than a DateCriterion.
		Criterion c = CalendarCriterion.getInstance(period);
		return (c != null) ? c : new DateCriterion(period);
	}

	/**
	 * Returns true if this criterion includes the specified one.
	 */
	public boolean includes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + c);
		// Two date criteria include each other only when their days are equal.
		if (c instanceof DateCriterion) {
			return date == ((DateCriterion) c).getValue();
		}
		return super.includes(c);
	}

	/**
	 * Returns true if this criterion excludes the specified one.
	 */
	public boolean excludes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + c);
		// A calendar has one day of the month, so two different dates can never both match.
		if (c instanceof DateCriterion) {
			return date != ((DateCriterion) c).getValue();
		}
		return super.excludes(c);
	}

	/**
	 * @see alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion#equals(Object)
	 */
	public boolean equals(Object o) {
		if (o instanceof DateCriterion)
			return this.date == ((DateCriterion) o).getValue();
		return false;
	}

	/**
	 * Returns 1 as a DateCriterion has a 1 depth.
	 */
	public int getDepth() {
		return 1;
	}

}
