/*
 * Supplies one shared criterion that every message matches with MATCH_OK; the private constructor
 * leaves getInstance as the only way to obtain it.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

/**
 * The criterion every message matches.
 */
public class TrueCriterion extends Criterion {

  private TrueCriterion() {
  }

  public static Criterion getInstance() {
    return instance;
  }

  public int match(ProxyletData data) {
    return MATCH_OK;
  }

  protected boolean includes(Criterion c) {
    return c instanceof TrueCriterion;
  }

  public boolean equals(Object o) {
    return o instanceof TrueCriterion;
  }

  public int hashCode() {
    // A constant hash agrees with equals, under which all TrueCriterion objects are equal.
    return 1;
  }

  public String toString() {
    return "[true]";
  }

  private static final TrueCriterion instance = new TrueCriterion();
}
