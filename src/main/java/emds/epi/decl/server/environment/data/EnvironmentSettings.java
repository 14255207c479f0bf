/*
 * Holds the full set of EnvironmentSettingGroup objects in one serializable list, filled through
 * addGroup or by replacing the list with setGroups.
 */
package emds.epi.decl.server.environment.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * All environment settings, grouped.
 */
public class EnvironmentSettings implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty so addGroup works right away; getGroups hands out this same list.
     */
    private List<EnvironmentSettingGroup> groups = new ArrayList<EnvironmentSettingGroup>();

    public EnvironmentSettings()
    {
    }

    public List<EnvironmentSettingGroup> getGroups()
    {
        return groups;
    }

    public void setGroups(List<EnvironmentSettingGroup> groups)
    {
        this.groups = groups;
    }

    /**
     * Adds a group.
     * 
     * @param group the group
     */
    public void addGroup(EnvironmentSettingGroup group)
    {
        groups.add(group);
    }
}
