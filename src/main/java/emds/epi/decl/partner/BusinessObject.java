package emds.epi.decl.partner;

import java.io.Serializable;

/**
 * A business object type (named kind of business data) that partners exchange; partners and business abonements list them in black and white lists.
 */
public class BusinessObject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    public BusinessObject()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the name (shown and sorted by in the partner tree).
     */
    @Override
    public String toString()
    {
        return name != null ? name : "";
    }
}
