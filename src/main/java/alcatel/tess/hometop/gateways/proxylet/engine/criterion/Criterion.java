package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

/**
 * A condition on the messages: a proxylet, or a context, only handles the messages its criterion
 * matches. Criteria are combined with LogicalAND/OR/NOTCriterion, which simplify the combination
 * with includes and excludes.
 */
public abstract class Criterion {

  /** The message matches. */
  public static final int MATCH_OK = 1;
  /** The message does not match. */
  public static final int MATCH_KO = 0;
  /** The criterion does not apply to that kind of message. */
  public static final int MATCH_NA = -1;

  /**
   * Returns MATCH_OK, MATCH_KO or MATCH_NA.
   */
  public abstract int match(ProxyletData data);

  /**
   * Tells if every message this criterion matches is matched by the other one: true for the true
   * criterion and for an equal criterion.
   */
  protected boolean includes(Criterion c) {
    return (c instanceof TrueCriterion) || equals(c);
  }

  /**
   * Tells if no message can match both this criterion and the other one: true for the false
   * criterion.
   */
  protected boolean excludes(Criterion c) {
    return c instanceof FalseCriterion;
  }

  /**
   * Tells if one criterion is the negation of the other: their OR is then always true.
   */
  protected static boolean areOpposite(Criterion c1, Criterion c2) {
    return (c1 instanceof LogicalNOTCriterion && ((LogicalNOTCriterion) c1).getOriginalCriterion().equals(c2))
        || (c2 instanceof LogicalNOTCriterion && ((LogicalNOTCriterion) c2).getOriginalCriterion().equals(c1));
  }

  /**
   * Returns the number of criteria this one is made of.
   */
  public int getDepth() {
    return 1;
  }
}
