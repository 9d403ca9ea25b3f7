package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

/**
 * Defines the criterion that returns false.
 */
public class FalseCriterion extends Criterion {
    /**
     * The only instance. equals below compares by type alone because of this.
     */
    private static FalseCriterion basicFalseCriterion = new FalseCriterion();

    /**
     * Private constructor
     */
    private FalseCriterion() {
    }

    /**
     * Returns MATCH_KO.
     * 
     * @param proxylet
     *            The proxylet data
     * @return MATCH_KO.
     */
    public int match(ProxyletData proxylet) {
        // This is MATCH_KO: the criterion never matches, whatever the request.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "[false]";
    }

    /**
     * Returns an instance of FalseCriterion
     * 
     * @return An instance of a new criterion
     */
    public static Criterion getInstance() {
        return basicFalseCriterion;
    }

    /**
     * Returns true if this criterion includes the specified one.
     * 
     * @param c
     *            The criterion.
     * @return True if this criterion includes the specified one.
     */
    protected boolean includes(Criterion c) {
        Traces.pxlet.logDebug("\t" + this + " includes ? " + c);
        // Only a TrueCriterion argument reports inclusion; any other criterion gives false.
        return c instanceof TrueCriterion;
    }

    /**
     * Returns true if this criterion excludes the specified one.
     * 
     * @param c
     *            The criterion.
     * @return True if this criterion excludes the specified one.
     */
    protected boolean excludes(Criterion c) {
        Traces.pxlet.logDebug("\t" + this + " excludes ? " + c);
        // Only another FalseCriterion reports exclusion; any other criterion gives false.
        return c instanceof FalseCriterion;
    }

    /**
     * @see alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion#equals(Object)
     */
    public boolean equals(Object o) {
        return o instanceof FalseCriterion;
    }

    /**
     * Returns 1 as a FalseCriterion has a 1 depth.
     */
    public int getDepth() {
        return 1;
    }

}
