/*
 * Serializable bean for one history entry of a scenario: identifier, name, description, version
 * tag, comment, user id, node id and deployment time. It has only a no-argument constructor and
 * getter/setter pairs, so callers fill it field by field, and it defines no toString.
 */
package emds.epi.decl.server.deployment.data;

import emds.epi.decl.basedata.ScenarioIdentifier;
import java.io.Serializable;
import java.util.Date;

/**
 * One deployment of a scenario in its history.
 */
public class ScenarioHistoryData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ScenarioIdentifier scenarioID;
    private String name;
    private String description;
    private String versionTag;
    private String comment;
    /**
     * Only the user id is held here; ScenarioInfoData carries a user name as well, this class does
     * not.
     */
    private String userID;
    private String nodeId;
    /**
     * Kept as a mutable java.util.Date; getDeployedAt hands out the stored object, so changing it
     * through the getter changes this entry.
     */
    private Date deployedAt;

    public ScenarioHistoryData()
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

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }

    public Date getDeployedAt()
    {
        return deployedAt;
    }

    public void setDeployedAt(Date deployedAt)
    {
        this.deployedAt = deployedAt;
    }
}
