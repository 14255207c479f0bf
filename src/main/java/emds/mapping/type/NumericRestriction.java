package emds.mapping.type;

/**
 * Restrictions on numerical values like length or totalDigits
 *
 */
public abstract class NumericRestriction implements Restriction
{
    protected int limitation;

    /**
     * Maps an XSD facet name to its restriction and returns null for any other name. A non-integer
     * value throws NumberFormatException.
     */
    public static NumericRestriction parse(String tagname, String value)
    {
        if (tagname.equals("maxLength"))
        {
            int maxlen = Integer.parseInt(value);
            return new MaxLengthRestriction(maxlen);
        }
        else if (tagname.equals("length"))
        {
            int length = Integer.parseInt(value);
            return new LengthRestriction(length);
        }
        else if (tagname.equals("totalDigits"))
        {
            int digits = Integer.parseInt(value);
            return new TotalDigitsRestriction(digits);
        }
        else if (tagname.equals("fractionDigits"))
        {
            int ival = Integer.parseInt(value);
            return new FractionDigitsRestriction(ival);
        }

        return null;
    }

    public NumericRestriction(int limitation)
    {
        this.limitation = limitation;
    }

    /**
     * Gets the limitation value
     * @return the limitation value
     */
    public int getValue()
    {
        return limitation;
    }

    /**
     * Sets the limitation value
     * @param value the value to be set
     */
    public void setValue(int value)
    {
        limitation = value;
    }

    /**
     * Gets the restricted value as a String
     * @return The restricted value. Interpretation depends on the instance type
     */
    public String getTextValue()
    {
        return Integer.toString(limitation);
    }

    /**
     * Copies the limitation value from another instance of this object
     * @param other The restriction to copy the value from
     */
    public void copyFrom(Restriction other)
    {
        // other must be a NumericRestriction or a ClassCastException follows. The subclass is not
        // checked, so a LengthRestriction can copy from a MaxLengthRestriction.
        NumericRestriction source = (NumericRestriction) other;
        limitation = source.limitation;
    }

    @Override
    public boolean equals(Object other)
    {
        // Requires the exact same class: MaxLengthRestriction(5) does not equal
        // LengthRestriction(5).
        if (other != null && other.getClass() == this.getClass())
            return ((NumericRestriction)other).limitation == limitation;
        return false;
    }

    @Override
    public int hashCode()
    {
        // Matches equals. The limitation is mutable, so changing it while the object sits in a
        // hash set breaks lookups.
        return limitation;
    }

    @Override
    public String toString()
    {
        // Gives, for example, "maxLength=10".
        return getTagname()+'='+getTextValue();
    }
}
