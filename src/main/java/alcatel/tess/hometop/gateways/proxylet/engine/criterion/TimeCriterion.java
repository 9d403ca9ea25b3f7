/*
 * Parses a 24-hour "hh:mm" string into minutes after midnight and reads the same quantity from a
 * Calendar. This puts the parsed limit and the current time on one scale, which UntilCriterion
 * compares through getValue. includes, excludes and equals all compare the minute count.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.util.Calendar;

/**
 * The time criterion. Its syntax is similar to the one of the time command, i.e. hh:mm in 24-hour format.
 * The other time format and timezone or not accepted.
 */
public class TimeCriterion
    extends CalendarCriterion
{
    /**
     * Minutes after midnight, from 0 (00:00) to 1439 (23:59).
     */
    private int time;

    private TimeCriterion(String time)
        throws CriterionException
    {
        if (time == null)
            throw new CriterionException(230, time);
        try
        {
            time = time.trim();
            int index = time.indexOf(':');
            // Rejects a string with no colon, a leading colon or a trailing colon before any
            // number is parsed.
            if ((index == -1) || (index == 0) || (index == (time.length()-1)))
                throw new CriterionException(230, time);
            int hours = Integer.parseInt(time.substring(0, index).trim());
            // Extra colons end up in the minutes part and fail parsing; for example "1:2:3" gives
            // "2:3", which throws NumberFormatException.
            int minutes = Integer.parseInt(time.substring(index+1).trim());
            if ((hours < 0) || (hours > 23) || (minutes < 0) || (minutes > 59))
                throw new CriterionException(230, time);
            // For example, " 9 : 30 " gives 9*60+30 = 570.
            this.time = ((hours * 60) + minutes);
        }
        catch (NumberFormatException e)
        {
            // Non-numeric parts are reported with the same error code as range errors. Exceptions
            // thrown inside the try already bypass this catch.
            throw new CriterionException(230, time);
        }
    }

    public int getValue()
    {
        return time;
    }

    public int getValue(Calendar c)
    {
        // Example: 14:07 gives 847.
        return (c.get(Calendar.HOUR_OF_DAY) * 60) + c.get(Calendar.MINUTE);
    }

    public String toString()
    {
        int hours = time / 60;
        int minutes = time % 60;
        StringBuffer sb = new StringBuffer();
        sb.append("[time=");
        sb.append(hours);
        sb.append(':');
        // Only minutes are zero-padded, so 570 is shown as "[time=9:30]".
        if (minutes < 10)
            sb.append('0');
        sb.append(minutes);
        sb.append(']');
        return sb.toString();
    }

    public static Criterion getInstance(String time)
        throws CriterionException
    {
        // A non-null result from CalendarCriterion.getInstance is returned as is, and no time is
        // parsed.
        Criterion criterion = CalendarCriterion.getInstance(time);
        if (criterion != null)
            return criterion;
        else
            return new TimeCriterion(time);
    }

    /**
     * Two time criteria include each other only if they hold the same time.
     */
    public boolean includes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " includes ? " + c);
        if (c instanceof TimeCriterion)
            return this.time == ((TimeCriterion)c).getValue();
        return super.includes(c);
    }

    /**
     * Two time criteria exclude each other if they hold different times.
     */
    public boolean excludes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " excludes ? " + c);
        if (c instanceof TimeCriterion)
            return this.time != ((TimeCriterion)c).getValue();
        return super.excludes(c);
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof TimeCriterion)
            return time == ((TimeCriterion)obj).getValue();
        else
            return false;
    }

    /**
     * A time criterion is a leaf, so it counts as one level.
     */
    public int getDepth()
    {
        return 1;
    }
    
}
