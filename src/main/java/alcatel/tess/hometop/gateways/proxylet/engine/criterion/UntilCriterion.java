package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletData;

import java.util.Calendar;

/**
 * Wraps a calendar criterion and matches while its until() test holds for the current time.
 */
public class UntilCriterion
    extends Criterion
{
    private CalendarCriterion criterion;

    private UntilCriterion(CalendarCriterion criterion)
    {
        this.criterion = criterion;
    }

    protected CalendarCriterion getCriterion()
    {
        return criterion;
    }

    public int match(ProxyletData data)
    {
        // The message data is ignored. The clock is read on every call, so results change over
        // time.
        return criterion.until(Calendar.getInstance()) ? 1 : 0;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[ ");
        sb.append("until");
        sb.append(" ");
        sb.append(criterion.toString());
        sb.append(" ]");
        return sb.toString();
    }

    public static Criterion getInstance(CalendarCriterion criterion)
    {
        // Always builds a new wrapper, with no simplification.
        return new UntilCriterion(criterion);
    }

    /**
     * An until criterion includes another until criterion of the same calendar type
     * whose limit is not earlier than its own.
     */
    public boolean includes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " includes ? " + c);
        if (c instanceof UntilCriterion)
        {
            CalendarCriterion other = ((UntilCriterion)c).getCriterion();
            // both not same type
            if (! criterion.getClass().getName().equals(other.getClass().getName()))
                return false;
            // For example, until 12:00 (720) includes until 18:00 (1080).
            return (criterion.getValue() <= other.getValue());
        }
        return super.includes(c);
    }

    /**
     * An until criterion excludes a from criterion of the same calendar type
     * that starts after its limit.
     */
    public boolean excludes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " excludes ? " + c);
        if (c instanceof FromCriterion)
        {
            CalendarCriterion other = ((FromCriterion)c).getCriterion();
            // both not same type
            if (! criterion.getClass().getName().equals(other.getClass().getName()))
                return false;
            // For example, until 12:00 (720) excludes from 13:00 (780). Equal limits do not
            // exclude.
            return (criterion.getValue() < other.getValue());
        }
        return super.excludes(c);
    }

    public int getDepth()
    {
        // This node plus the wrapped criterion's depth.
        return 1 + criterion.getDepth();
    }
    
}
