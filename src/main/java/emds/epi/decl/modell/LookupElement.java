package emds.epi.decl.modell;

import java.io.Serializable;

/**
 * One row of a {@link LookupTable}'s internal table: a key (or, in regular expression mode,
 * a pattern) and the value it maps to.
 */
public class LookupElement implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public LookupElement()
    {
    }

    public LookupElement(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    @Override
    public LookupElement clone()
    {
        try
        {
            return (LookupElement) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
