/*
 * Serializable bean for one named setting: its current value and type as strings, two permission
 * flags, and a flag plus value for a change pending until the next start. It is either built empty
 * and filled by the setters, or filled at once by the seven-argument constructor, whose parameter
 * order matches the field order.
 */
package emds.epi.decl.server.environment.data;

import java.io.Serializable;

/**
 * One environment setting as the administration transfers it.
 */
public class EnvironmentSetting implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;
    /**
     * modifiable and runtimeModifiable are independent booleans here; the class does not make one
     * imply the other.
     */
    private boolean modifiable;
    private boolean runtimeModifiable;
    private String type;
    /**
     * changedForNextStartup and nextStartupValue are set separately and not checked against each
     * other, so the value may be present while the flag is false, or null while it is true.
     */
    private boolean changedForNextStartup;
    private String nextStartupValue;

    public EnvironmentSetting()
    {
    }

    /**
     * Three of the seven arguments are booleans, so swapping them still compiles; keep the order
     * name, value, modifiable, runtimeModifiable, type, changedForNextStartup, nextStartupValue.
     */
    public EnvironmentSetting(String name, String value, boolean modifiable, boolean runtimeModifiable, String type, boolean changedForNextStartup, String nextStartupValue)
    {
        this.name = name;
        this.value = value;
        this.modifiable = modifiable;
        this.runtimeModifiable = runtimeModifiable;
        this.type = type;
        this.changedForNextStartup = changedForNextStartup;
        this.nextStartupValue = nextStartupValue;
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

    public boolean isModifiable()
    {
        return modifiable;
    }

    public void setModifiable(boolean modifiable)
    {
        this.modifiable = modifiable;
    }

    public boolean isRuntimeModifiable()
    {
        return runtimeModifiable;
    }

    public void setRuntimeModifiable(boolean runtimeModifiable)
    {
        this.runtimeModifiable = runtimeModifiable;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public boolean isChangedForNextStartup()
    {
        return changedForNextStartup;
    }

    public void setChangedForNextStartup(boolean changedForNextStartup)
    {
        this.changedForNextStartup = changedForNextStartup;
    }

    public String getNextStartupValue()
    {
        return nextStartupValue;
    }

    public void setNextStartupValue(String nextStartupValue)
    {
        this.nextStartupValue = nextStartupValue;
    }

    @Override
    public String toString()
    {
        // Shows the current value, not the next-startup value, for example "db.poolSize=10".
        return name + "=" + value;
    }
}
