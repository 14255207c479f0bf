package emds.epi.decl.server.landscape.data;

import java.io.Serializable;
import java.util.List;

/**
 * One property of a landscape (environment) entry, as the landscape editor shows and edits it.
 */
public class LandscapeEntryValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** name of the property */
    private String name;

    /** value of the property */
    private String value;

    /** description of the property */
    private String description;

    /** kind of input: 0 text, 1 number, 2 choice from the options */
    private int type;

    /** choices for type 2 */
    private List<EntryOption> options;

    /** true if the value is secret */
    private boolean password;

    /** true if the value must not be changed */
    private boolean disabled;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LandscapeEntryValue()
    {
    }

    /**
     * Creates an instance with the given values.
     *
     * @param name the name
     * @param value the value
     * @param description the description
     * @param type the type
     * @param password the password
     */
    public LandscapeEntryValue(String name, String value, String description, int type, boolean password)
    {
        this.name = name;
        this.value = value;
        this.description = description;
        this.type = type;
        this.password = password;
    }

    /**
     * Creates an instance with the given values.
     *
     * @param name the name
     * @param value the value
     * @param description the description
     * @param type the type
     * @param options the options
     * @param password the password
     */
    public LandscapeEntryValue(String name, String value, String description, int type, List<EntryOption> options, boolean password)
    {
        this.name = name;
        this.value = value;
        this.description = description;
        this.type = type;
        this.options = options;
        this.password = password;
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

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public List<EntryOption> getOptions()
    {
        return options;
    }

    public void setOptions(List<EntryOption> options)
    {
        this.options = options;
    }

    public boolean isPassword()
    {
        return password;
    }

    public void setPassword(boolean password)
    {
        this.password = password;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }
}
