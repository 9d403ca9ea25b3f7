package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

/**
 * Logical criterion helper. The "OR" operator tells the engine to evaluate the first criterion, then
 * if false, the second criterion. Only if two criterion are false, then the answer is false.
 * The syntax of criterion is [criterion] "|" [criterion].
 */
public class LogicalORCriterion
    extends Criterion
{
    /**
     * The two operands are kept in the order given; match() evaluates c1 first.
     */
    private Criterion c1;
    private Criterion c2;

    /**
     * Private so that instances only come from getInstance(), which simplifies first.
     */
    private LogicalORCriterion(Criterion c1, Criterion c2)
    {
        this.c1 = c1;
        this.c2 = c2;
    }

    public Criterion getArg1()
    {
        return c1;
    }

    public Criterion getArg2()
    {
        return c2;
    }

    public int match(ProxyletData data)
    {
        // 1 is a match, 0 lets the other criterion decide
        int m1 = c1.match(data);
        // A result of 1 from c1 decides the OR, and c2 is not evaluated.
        if (m1 == 1)
            return 1;
        else if (m1 == 0)
            return c2.match(data);
        // Reached only when c1 returned neither 1 nor 0.
        int m2 = c2.match(data);
        if (m2 == 1)
            return 1;
        else if (m2 == 0)
            return m1;
        // Both results are neither 1 nor 0, so the OR cannot be determined either: c1's result
        // is returned.
        return m1;
    }

    public String toString()
    {
        // For example "[ [month=jan] | [month=feb] ]".
        StringBuffer sb = new StringBuffer();
        sb.append("[ ");
        sb.append(c1.toString());
        sb.append(" ");
        sb.append("|");
        sb.append(" ");
        sb.append(c2.toString());
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Returns c2 when c1 includes it, c1 when c2 includes it, the other operand when one is a
     * FalseCriterion, and a TrueCriterion when the two are opposite. Only otherwise is a new OR
     * node built.
     */
    public static Criterion getInstance(Criterion c1, Criterion c2)
    {
        // displays the resulting criterion
        Traces.pxlet.logDebug("Getting OR with " + c1 + " and " + c2);

        // if any of the criterion includes the other, simplifies the result
        if (c1.includes(c2))
            return c2;
        else if (c2.includes(c1))
            return c1;
        // same thing with false and true criterion
        else if (c1 instanceof FalseCriterion)
            return c2;
        else if (c2 instanceof FalseCriterion)
            return c1;
        else if (areOpposite(c1, c2))
            return TrueCriterion.getInstance();
        else
            return new LogicalORCriterion(c1, c2);
    }

    public boolean includes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " includes ? " + c);
        // This OR includes c only when both operands include c.
        return (c1.includes(c) && c2.includes(c));
    }

    public boolean excludes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " excludes ? " + c);
        // This OR excludes c only when both operands exclude c.
        return (c1.excludes(c) && c2.excludes(c));
    }

    public int getDepth()
    {
        // This node plus both subtrees, so an OR of two leaves has depth 3.
        return 1 + c1.getDepth() + c2.getDepth();
    }

}
