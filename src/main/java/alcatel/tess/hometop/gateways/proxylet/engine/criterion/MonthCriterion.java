/*
 * Turns a month name into a java.util.Calendar month constant and reads the same field from a
 * Calendar through getValue(Calendar), so both sides use Calendar's zero-based month numbering.
 * The constructor is private, so instances come from getInstance. The three-letter prefix kept in
 * month_str is only used by toString. Comparisons in includes, excludes and equals all use the
 * numeric month.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

import java.util.Calendar;

/**
 * The month criterion. Possible values are jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec
 */
public class MonthCriterion
    extends CalendarCriterion
{
    /**
     * One of the Calendar.JANUARY to Calendar.DECEMBER constants, set once by the constructor.
     */
    private int month;
    /**
     * Lower-cased first three letters of the input, so "September" is shown as "[month=sep]".
     */
    private String month_str;

    private MonthCriterion(String month_str)
        throws CriterionException
    {
        if (month_str == null)
            throw new CriterionException(210, month_str);
        // The parameter is reassigned here, so later exceptions carry the trimmed, lower-cased
        // text rather than the raw input.
        month_str = month_str.trim().toLowerCase();
        // at least 3 characters
        if (month_str.length() < 3)
            throw new CriterionException(210, month_str);
        // Only the prefix is checked, so any text starting with a month abbreviation is accepted;
        // for example "Marx" becomes "mar" and Calendar.MARCH.
        this.month_str = month_str.substring(0, 3);
        if (this.month_str.startsWith("jan"))
            this.month = Calendar.JANUARY;
        else if (this.month_str.equals("feb"))
            this.month = Calendar.FEBRUARY;
        else if (this.month_str.equals("mar"))
            this.month = Calendar.MARCH;
        else if (this.month_str.equals("apr"))
            this.month = Calendar.APRIL;
        else if (this.month_str.equals("may"))
            this.month = Calendar.MAY;
        else if (this.month_str.equals("jun"))
            this.month = Calendar.JUNE;
        else if (this.month_str.equals("jul"))
            this.month = Calendar.JULY;
        else if (this.month_str.equals("aug"))
            this.month = Calendar.AUGUST;
        else if (this.month_str.equals("sep"))
            this.month = Calendar.SEPTEMBER;
        else if (this.month_str.equals("oct"))
            this.month = Calendar.OCTOBER;
        else if (this.month_str.equals("nov"))
            this.month = Calendar.NOVEMBER;
        else if (this.month_str.equals("dec"))
            this.month = Calendar.DECEMBER;
        else
            throw new CriterionException(210, month_str);
    }

    public int getValue()
    {
        return month;
    }

    public int getValue(Calendar c)
    {
        return c.get(Calendar.MONTH);
    }

    public String toString()
    {
        return "[month=" + month_str + "]";
    }

    public static Criterion getInstance(String month_str)
        throws CriterionException
    {
        // A non-null result from CalendarCriterion.getInstance is returned as is, and no month is
        // parsed.
        Criterion criterion = CalendarCriterion.getInstance(month_str);
        if (criterion != null)
            return criterion;
        else
            return new MonthCriterion(month_str);
    }

    /**
     * Two month criteria include each other only if they name the same month.
     */
    public boolean includes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " includes ? " + c);
        // Other kinds of criteria are left to the superclass.
        if (c instanceof MonthCriterion)
            return this.month == ((MonthCriterion)c).getValue();
        return super.includes(c);
    }

    /**
     * Two month criteria exclude each other if they name different months.
     */
    public boolean excludes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " excludes ? " + c);
        if (c instanceof MonthCriterion)
            return this.month != ((MonthCriterion)c).getValue();
        return super.excludes(c);
    }

    public boolean equals(Object obj)
    {
        // Equality ignores month_str and compares only the month constant.
        if (obj instanceof MonthCriterion)
            return month == ((MonthCriterion)obj).getValue();
        else
            return false;
    }

    /**
     * A month criterion is a leaf, so it counts as one level.
     */
    public int getDepth()
    {
        return 1;
    }
    
}
