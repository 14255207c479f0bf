/*
 * Serializable bean describing one scenario: its ScenarioIdentifier, name, description, version
 * tag, node id and a list of ScenarioGroupData. It has only a no-argument constructor and
 * getter/setter pairs, so every field starts as null and is set one by one; nothing is checked or
 * derived.
 */
package emds.epi.decl.server.baseservices.data;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;
import java.io.Serializable;
import java.util.List;

/**
 * A deployed scenario as the monitor lists it.
 */
public class MonitorScenarioInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ScenarioIdentifier scenarioID;
    private String name;
    private String description;
    private String versionTag;
    private String nodeId;
    /**
     * No list is created here, so getGroups returns null until setGroups is called; the list
     * stored is the one the caller passed.
     */
    private List<ScenarioGroupData> groups;

    public MonitorScenarioInfo()
    {
    }

    public ScenarioIdentifier getScenarioID()
    {
        return scenarioID;
    }

    public void setScenarioID(ScenarioIdentifier scenarioID)
    {
        this.scenarioID = scenarioID;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getVersionTag()
    {
        return versionTag;
    }

    public void setVersionTag(String versionTag)
    {
        this.versionTag = versionTag;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }

    public List<ScenarioGroupData> getGroups()
    {
        return groups;
    }

    public void setGroups(List<ScenarioGroupData> groups)
    {
        this.groups = groups;
    }

    @Override
    public String toString()
    {
        // Relies on the identifier's own toString; with the name "orders" the result is "orders ("
        // followed by that text and ")".
        return name + " (" + scenarioID + ")";
    }
}
