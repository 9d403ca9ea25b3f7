package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

/**
 * Logical conjunction of two criteria.
 */
public class LogicalANDCriterion extends Criterion {

	private Criterion c1, c2;

	/**
	 * Private constructor
	 */
	private LogicalANDCriterion(Criterion c1, Criterion c2) {
		this.c1 = c1;
		this.c2 = c2;
	}

	/**
	 * Returns the first argument
	 */
	public Criterion getArg1() {
		return c1;
	}

	/**
	 * Returns the second argument
	 */
	public Criterion getArg2() {
		return c2;
	}

	/**
	 * Returns MATCH_OK if and only if c1 and c2 returns MATCH_OK. If one of
	 * this criteria returns MATCH_NA, the operation returns MATCH_NA.
	 * 
	 * @param proxylet
	 *            The proxylet data
	 * @return MATCH_OK if the proxylet matches this criterion, MATCH_KO if it
	 *         does not match and MATCH_NA if it cannot be determined.
	 */
	public int match(ProxyletData proxylet) {
		// Stops on MATCH_KO, so c2 is not evaluated. Otherwise c2's result is returned when
		// c1 returned 1 or c2 returned 0, and c1's result is returned in the other cases.
		int ret = c1.match(proxylet);
		if (ret == 0)
			return 0;
		int ret2 = c2.match(proxylet);
		if (ret == 1 || ret2 == 0)
			return ret2;
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return "[ " + c1.toString() + " " + "&" + " "
				+ c2.toString() + " ]";
	}

	/**
	 * Returns an instance of a LogicalANDCriterion from the given criteria.
	 * 
	 * @param c1
	 *            The first criterion.
	 * @param c2
	 *            The second criterion.
	 * @return An instance of a new criterion
	 */
	public static Criterion getInstance(Criterion c1, Criterion c2)
			{
		// Simplifies when the plan is built instead of on each request. Inclusion is tested before
		// exclusion. For example, [date=5] & [from date=3] gives [date=5], and [date=5] & [date=6]
		// gives the FalseCriterion.
		Traces.pxlet.logDebug("Getting AND with " + c1 + " and " + c2);

		// test if c2 is included in c1
		if (c1.includes(c2)) {
			return c1;
		}

		// test if c1 is included in c2
		if (c2.includes(c1)) {
			return c2;
		}

		// test if c1 excludes c2
		if (c1.excludes(c2)) {
			return FalseCriterion.getInstance();
		}

		// test if c2 excludes c1
		if (c2.excludes(c1)) {
			return FalseCriterion.getInstance();
		}

		return new LogicalANDCriterion(c1, c2);
	}

	/**
	 * Returns true if this criterion includes the specified one.
	 */
	public boolean includes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + c);
		// A conjunction is at least as strict as either operand, so if one operand includes c, the
		// conjunction does too.
		return (c1.includes(c) || c2.includes(c)) ? true : super.includes(c);
	}

	/**
	 * Returns true if this criterion excludes the specified one.
	 */
	public boolean excludes(Criterion c) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + c);
		// If either operand is disjoint from c, the conjunction is disjoint from it as well.
		return (c1.excludes(c) || c2.excludes(c)) ? true : super.excludes(c);
	}

	/**
	 * Returns 1 + c1.getDepth() + c2.getDepth() as a LogicalANDCriterion has a
	 * depth of 1 + ...
	 */
	public int getDepth() {
		return 1 + c1.getDepth() + c2.getDepth();
	}

}
