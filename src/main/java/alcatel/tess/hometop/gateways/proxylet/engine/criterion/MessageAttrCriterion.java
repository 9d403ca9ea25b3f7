package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

import com.caltarex.proxylet.ProxyletData;

/**
 * The message-attr criterion used to compare message attributes with regular expressions
 * The syntax of the regular expressions is the same as in URL and IP criterion, i.e.:
 * <ul>
 * <li> <tt><x></tt></li>: criterion that will only accept message attributes that equal to the regular expression <x>
 * <li> <tt><x>*</tt></li>: criterion that will only accept message attributes that start with the regular expression <x>
 * <li> <tt>*<x></tt></li>: criterion that will only accept message attributes that end with the regular expression <x>
 * <li> <tt>*<x>*</tt></li>: criterion that will only accept message attributes that contain the regular expression <x>
 */
public class MessageAttrCriterion
    extends RegexpCriterion
{
    private String name = null;

    /**
     * The pattern is parsed by the superclass. A null or empty attribute name is rejected with
     * code 310.
     */
    private MessageAttrCriterion(String name, String regexp)
        throws CriterionException
    {
        super(regexp);
        if ((name == null) || (name.length() == 0))
            throw new CriterionException(310, null);
        this.name = name;
    }
    
    /**
     * Leaves the regexp null with type NONE, so any non-null attribute value matches.
     */
    private MessageAttrCriterion(String name)
        throws CriterionException
    {
        if ((name == null) || (name.length() == 0))
            throw new CriterionException(310, null);
        this.name = name;
    }
    
    public String getAttrName()
    {
        return name;
    }

    public int match(ProxyletData data)
    {
        // A value that is not a String throws ClassCastException. A null value never matches.
        String value = (String)data.getAttribute(name);
        return (super.match(value) ? 1 : 0);
    }

    public String toString()
    {
        String value = super.getRegexp();
        if (value == null)
            value = "*";
        // For example "[message-attr=lang:en*]".
        StringBuffer sb = new StringBuffer();
        sb.append("[message-attr=");
        sb.append(name);
        sb.append(':');
        sb.append(value);
        sb.append(']');
        return sb.toString();
    }

    public static Criterion getInstance(String name, String value)
        throws CriterionException
    {
        Criterion criterion = RegexpCriterion.getInstance(value);
        // "*" or "**" gives a non-null result. Instead of the plain true criterion, a
        // wildcard-free criterion is built so that the attribute must still have a value.
        if (criterion != null)
            return new MessageAttrCriterion(name);
        else
            return new MessageAttrCriterion(name, value);
    }

    /**
     * Same as the regular expression check, restricted to criteria on the same attribute name.
     */
    public boolean includes(Criterion c)
    {
        // Attribute names are compared case-sensitively. Different names never include each other.
        if (c instanceof MessageAttrCriterion)
            return ((MessageAttrCriterion)c).getAttrName().equals(name) && super.includes(c);
        else
            return super.includes(c);
    }

    /**
     * Same as the regular expression check, restricted to criteria on the same attribute name.
     */
    public boolean excludes(Criterion c)
    {
        if (c instanceof MessageAttrCriterion)
            return ((MessageAttrCriterion)c).getAttrName().equals(name) && super.excludes(c);
        else
            return super.excludes(c);
    }
    
    public boolean equals(Object obj)
    {
        // Equal only when both the attribute name and the pattern are equal.
        if (obj instanceof MessageAttrCriterion)
            return ((MessageAttrCriterion)obj).getAttrName().equals(name) && super.equals(obj);
        else
            return false;
    }
}
