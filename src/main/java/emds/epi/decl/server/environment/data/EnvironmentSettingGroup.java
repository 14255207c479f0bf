/*
 * Holds a named list of EnvironmentSetting entries as a serializable bean, built either empty or
 * with a name and filled through addSetting or setSettings.
 */
package emds.epi.decl.server.environment.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A group of environment settings.
 */
public class EnvironmentSettingGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Starts as an empty list so addSetting works on a new group; setSettings swaps in the
     * caller's list, and later adds go to that list.
     */
    private List<EnvironmentSetting> settings = new ArrayList<EnvironmentSetting>();

    public EnvironmentSettingGroup()
    {
    }

    public EnvironmentSettingGroup(String name)
    {
        this.name = name;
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
     * Returns the stored list itself, so changes through it alter the group.
     */
    public List<EnvironmentSetting> getSettings()
    {
        return settings;
    }

    public void setSettings(List<EnvironmentSetting> settings)
    {
        this.settings = settings;
    }

    /**
     * Adds a setting to the group.
     * 
     * @param setting the setting
     */
    public void addSetting(EnvironmentSetting setting)
    {
        settings.add(setting);
    }
}
