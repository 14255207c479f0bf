package emds.epi.decl.server.baseservices;

import java.io.Serializable;

/**
 * One environment setting with its current value, its type, whether it may be changed (at all or at
 * run time) and the value pending for the next start.
 */
public class EnvironmentSettingValues implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String fullName;
    private String configValue;
    private boolean modifiable;
    private boolean runtimeModifiable;
    private String type;
    private boolean changedForNextStartup;
    private String nextStartupValue;

    public EnvironmentSettingValues()
    {
    }

    /**
     * @param fullName the full parameter name (group.parameter)
     * @param configValue the current value
     * @param modifiable whether the setting may be changed
     * @param runtimeModifiable whether a change takes effect at run time
     * @param type the value type (STRING, INT, BOOLEAN, TIME, PERIOD, ENCRYPTED, FIXED, ...)
     */
    public EnvironmentSettingValues(String fullName, String configValue, boolean modifiable, boolean runtimeModifiable,
            String type)
    {
        this.fullName = fullName;
        this.configValue = configValue;
        this.modifiable = modifiable;
        this.runtimeModifiable = runtimeModifiable;
        this.type = type;
    }

    /**
     * @return the value in force now
     */
    public String getAcutalValue()
    {
        return configValue;
    }

    public String getFullName()
    {
        return fullName;
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    public String getConfigValue()
    {
        return configValue;
    }

    public void setConfigValue(String configValue)
    {
        this.configValue = configValue;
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
        return fullName + "=" + configValue;
    }
}
