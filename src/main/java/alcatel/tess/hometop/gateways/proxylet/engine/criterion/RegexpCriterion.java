package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import alcatel.tess.hometop.gateways.utils.Traces;

/**
 * Base class for wildcard criteria. The syntax of the regular expressions is:
 * <ul>
 * <li> <tt><x></tt></li>: criterion that will only accept data matching the host / url / ip equal to the regular expression <x>
 * <li> <tt><x>*</tt></li>: criterion that will only accept data matching the host / url / ip starting with the regular expression <x>
 * <li> <tt>*<x></tt></li>: criterion that will only accept data matching the host / url / ip ending with the regular expression <x>
 * <li> <tt>*<x>*</tt></li>: criterion that will only accept data matching the host / url / ip containing the regular expression <x>
 */
public abstract class RegexpCriterion
    extends Criterion
{
    /**
     * type is a sum: 1 for a leading '*' and 2 for a trailing one, so both wildcards give 3.
     */
    protected static final int NONE = 0;
    protected static final int START = 1;
    protected static final int END = 2;
    protected static final int MIDDLE = 3;

    protected int type = NONE;
    protected String regexp = null;

    /**
     * A null regexp with type NONE matches any non-null value.
     */
    protected RegexpCriterion()
    {
        type = NONE;
        regexp = null;
    }
    
    protected RegexpCriterion(String value)
        throws CriterionException
    {
        // Null or empty patterns are rejected with code 100.
        if (value == null)
            throw new CriterionException(100, value); 
        if (value.length() == 0)
            throw new CriterionException(100, value);
        // For example "*abc*" gives type 3 and stores "abc".
        if (value.charAt(0) == '*')
            type++;
        if (value.charAt(value.length()-1) == '*')
            type += 2;
        String regexp = null;
        switch (type)
        {
            case NONE: // no wildcard
                regexp = value;
                break;
            case START: // start wildcard
                regexp = value.substring(1);
                break;
            case END: // end wildcard
                regexp = value.substring(0, value.length()-1);
                break;
            case MIDDLE: // start and end wildcards
                regexp = value.substring(1, value.length()-1);
                break;
        }
        // A '*' anywhere but the ends is rejected, so "a*b" throws.
        if (regexp.indexOf('*') != -1)
            throw new CriterionException(100, value);
        this.regexp = regexp;
    }

    protected String getRegexp()
    {
        // Rebuilds the pattern as written, e.g. START with "abc" gives "*abc".
        switch (type)
        {
            case START: // start wildcard
                return '*' + regexp;
            case END: // end wildcard
                return regexp + '*';
            case MIDDLE: // start and end wildcards
                return '*' + regexp + '*';
            default: // no wildcard
                return (regexp != null ? regexp : "*");
        }
    }

    protected int getType()
    {
        return type;
    }

    protected boolean match(String value)
    {
        // A null value never matches, whatever the pattern.
        if (value == null)
            return false;
        switch (type)
        {
            // A leading wildcard means the value must end with the text, so "*abc" matches "xabc".
            case START: // start wildcard
                return (value.endsWith(regexp));
            case END: // end wildcard
                return (value.startsWith(regexp));
            case MIDDLE: // start and end wildcards
                return (value.indexOf(regexp) != -1);
            default: // no wildcard
                return (regexp != null ? value.equals(regexp) : true);
        }
    }

    /**
     * Only "*" and "**" give a criterion here. Any other value returns null, and the caller builds
     * its own.
     */
    public static Criterion getInstance(String value)
        throws CriterionException
    {
        if (("*".equals(value)) || ("**".equals(value)))
            return TrueCriterion.getInstance();
        else
            return null;
    }

    /**
     * For criteria of the same class, returns true if the input criterion matches
     * the expression of this criterion.
     */
    public boolean includes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " includes ? " + c);
        // Runtime class names must be identical, so different kinds of pattern never compare. This
        // pattern text, wildcards included, is fed to c's match(). For example, this "abcd*" and c
        // "ab*" gives true.
        if (getClass().getName().equals(c.getClass().getName()))
        {
            String regexp = getRegexp();
            return ((RegexpCriterion)c).match(regexp);
        }
        else
        {
            // special for TrueCriterion
            return super.includes(c);
        }
    }

    /**
     * Returns true if none message coming from the input criterion can ever match this criterion.
     */
    public boolean excludes(Criterion c)
    {
        Traces.pxlet.logDebug("	" + this + " excludes ? " + c);
        if (getClass().getName().equals(c.getClass().getName()))
        {
            int type = ((RegexpCriterion)c).getType();
            // Only patterns with the same wildcard type are ever reported as exclusive. Mixed
            // types give false.
            if (this.type == type)
            {
                // Two "contains" patterns can both match one value, so they never exclude each
                // other.
                if (this.type == MIDDLE)
                    return false;
                else
                    return (! includes(c) && ! c.includes(this));
            }
            else
                return false;
        }
        else
        {
            // special for TrueCriterion
            return super.excludes(c);
        }
    }

    public boolean equals(Object obj)
    {
        // Compares the rebuilt pattern, so "a*" never equals "a". Any two RegexpCriterion
        // subclasses can be equal.
        if (obj instanceof RegexpCriterion)
            return (getRegexp().equals(((RegexpCriterion)obj).getRegexp()));
        else
            return false;
    }

    public int getDepth()
    {
        return 1;
    }
}
