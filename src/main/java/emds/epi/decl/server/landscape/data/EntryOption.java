package emds.epi.decl.server.landscape.data;

import java.io.Serializable;

/**
 * One choice of a landscape entry value: the text shown and the value stored.
 */
public class EntryOption implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** text shown for the choice */
    private String name;

    /** value stored for the choice */
    private String value;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public EntryOption()
    {
    }

    /**
     * Creates an instance with the given values.
     *
     * @param name the name
     * @param value the value
     */
    public EntryOption(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
