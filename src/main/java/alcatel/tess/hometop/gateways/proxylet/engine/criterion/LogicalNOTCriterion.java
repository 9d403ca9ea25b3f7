package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

/**
 * This criterion is used for evaluating the negation of a criterion. It basic
 * goal is to check if it is possible to reduce the number of parenthesis in the
 * expressions: making these optimisations off-line instead of evaluating them
 * for every request.
 * 
 * @see {@link LogicalORCriterion} and {@link LogicalANDCriterion}.
 */
public class LogicalNOTCriterion extends Criterion {

	/**
	 * Retains the initial criterion
	 */
	private Criterion c;

	/**
	 * Private constructor
	 */
	private LogicalNOTCriterion(Criterion c) {
		this.c = c;
	}

	/**
	 * Returns the initial argument
	 */
	public Criterion getOriginalCriterion() {
		return c;
	}

	/**
	 * Returns MATCH_OK if and only if c returns MATCH_KO. If this criterion
	 * returns MATCH_NA, the operation returns MATCH_NA.
	 * 
	 * @param proxylet
	 *            The proxylet data
	 * @return MATCH_OK if the proxylet matches this criterion, MATCH_KO if it
	 *         does not match and MATCH_NA if it cannot be determined.
	 */
	public int match(ProxyletData proxylet) {
		int ret = c.match(proxylet);
		// Swaps 1 and 0. Any other result, such as MATCH_NA, is passed through unchanged.
		return (ret == 1) ? 0 : ((ret == 0) ? 1
				: ret);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return "[" + "!" + c.toString() + "]";
	}

	/**
	 * Returns the negation of the given criterion, simplified where possible.
	 */
	public static Criterion getInstance(Criterion c) {
		// Negating a constant gives the opposite singleton instead of a wrapper.
		if (c instanceof TrueCriterion) {
			return FalseCriterion.getInstance();
		}

		if (c instanceof FalseCriterion) {
			return TrueCriterion.getInstance();
		}

		// A double negation gives back the original criterion.
		if (c instanceof LogicalNOTCriterion) {
			LogicalNOTCriterion l = (LogicalNOTCriterion) c;
			return l.getOriginalCriterion();
		}

		// AND elements apply the standard formula
		/*
		 * 
		 * a | b = ! (!a & !b)
		 * 
		 * or in C :
		 * 
		 * a || b = ! (!a && !b)
		 */
		if (c instanceof LogicalANDCriterion) {
			// The negation is pushed into the operands, and each operand is simplified
			// recursively. So !(a & b) becomes !a | !b, and a NOT wrapper only remains around
			// other kinds of criteria.
			LogicalANDCriterion l = (LogicalANDCriterion) c;
			return LogicalORCriterion.getInstance(getInstance(l.getArg1()),
					getInstance(l.getArg2()));
		}

		/*
		 * a & b = ! (!a | !b)
		 * 
		 * or in C :
		 * 
		 * a && b = ! (!a || !b)
		 */
		if (c instanceof LogicalORCriterion) {
			LogicalORCriterion l = (LogicalORCriterion) c;
			return LogicalANDCriterion.getInstance(getInstance(l.getArg1()),
					getInstance(l.getArg2()));
		}

		// Reached only for criteria the rules above cannot rewrite.
		return new LogicalNOTCriterion(c);
	}

	/**
	 * Returns true if this criterion includes the specified one.
	 */
	public boolean includes(Criterion cc) {
		Traces.pxlet.logDebug("\t" + this + " includes ? " + cc);
		// A negation gets no inclusion rule of its own beyond the base class.
		return super.includes(cc);
	}

	/**
	 * Returns true if this criterion excludes the specified one.
	 */
	public boolean excludes(Criterion cc) {
		Traces.pxlet.logDebug("\t" + this + " excludes ? " + cc);
		// !c can never match together with cc when cc includes c, that is, when every match of cc
		// is also a match of c.
		return cc.includes(c);
	}

	/**
	 * Returns 1 + c.getDepth() as a LogicalNOTCriterion has a depth of 1 + ...
	 */
	public int getDepth() {
		return 1 + c.getDepth();
	}

}
