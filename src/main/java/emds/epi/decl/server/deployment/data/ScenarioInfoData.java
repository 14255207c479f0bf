/*
 * Serializable bean combining the identity and deployment data of one scenario (identifier, name,
 * description, version tag, comment, user id and name, node, deployment and modification times)
 * with runtime flags, a list of groups and four int state codes. It has only a no-argument
 * constructor and getter/setter pairs, so whoever builds it sets each field on its own. No field
 * is checked against another or derived from another. Boolean fields use is-getters, all others
 * get-getters.
 */
package emds.epi.decl.server.deployment.data;

import emds.epi.decl.basedata.ScenarioIdentifier;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A deployed scenario with its deployment data and its runtime state.
 */
public class ScenarioInfoData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ScenarioIdentifier scenarioID;
    private String name;
    private String description;
    private String versionTag;
    private String comment;
    private String userID;
    private String userName;
    private String nodeId;
    /**
     * Both dates are stored and returned as the same mutable Date objects the caller supplied, so
     * changing a returned Date changes this object.
     */
    private Date deployedAt;
    private Date modifiedAt;
    /**
     * The three booleans default to false, so a freshly built instance reports inactive, no
     * pending operation and no startup error until they are set.
     */
    private boolean active;
    private boolean deployOpPending;
    /**
     * Free text with no link to the flags around it; it stays null unless a caller sets it.
     */
    private String deploymentMessage;
    private boolean errorOnStartup;
    private String runtimeStateInfo;
    /**
     * Starts as null, not empty; code reading getGroups must handle null until setGroups is
     * called.
     */
    private List<ScenarioGroupData> groups;
    /**
     * These four ints hold state codes whose meanings are not defined in this class; each defaults
     * to 0 and any int is accepted.
     */
    private int inboundChannelState;
    private int signalState;
    private int timerState;
    /**
     * The field and its accessors are spelled persistentSubcription, and anything that matches
     * properties by name must use this exact spelling.
     */
    private int persistentSubcription;

    public ScenarioInfoData()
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

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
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

    public Date getModifiedAt()
    {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt)
    {
        this.modifiedAt = modifiedAt;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean isDeployOpPending()
    {
        return deployOpPending;
    }

    public void setDeployOpPending(boolean deployOpPending)
    {
        this.deployOpPending = deployOpPending;
    }

    public String getDeploymentMessage()
    {
        return deploymentMessage;
    }

    public void setDeploymentMessage(String deploymentMessage)
    {
        this.deploymentMessage = deploymentMessage;
    }

    public boolean isErrorOnStartup()
    {
        return errorOnStartup;
    }

    public void setErrorOnStartup(boolean errorOnStartup)
    {
        this.errorOnStartup = errorOnStartup;
    }

    public String getRuntimeStateInfo()
    {
        return runtimeStateInfo;
    }

    public void setRuntimeStateInfo(String runtimeStateInfo)
    {
        this.runtimeStateInfo = runtimeStateInfo;
    }

    public List<ScenarioGroupData> getGroups()
    {
        return groups;
    }

    public void setGroups(List<ScenarioGroupData> groups)
    {
        this.groups = groups;
    }

    public int getInboundChannelState()
    {
        return inboundChannelState;
    }

    public void setInboundChannelState(int inboundChannelState)
    {
        this.inboundChannelState = inboundChannelState;
    }

    public int getSignalState()
    {
        return signalState;
    }

    public void setSignalState(int signalState)
    {
        this.signalState = signalState;
    }

    public int getTimerState()
    {
        return timerState;
    }

    public void setTimerState(int timerState)
    {
        this.timerState = timerState;
    }

    public int getPersistentSubcription()
    {
        return persistentSubcription;
    }

    public void setPersistentSubcription(int persistentSubcription)
    {
        this.persistentSubcription = persistentSubcription;
    }

    @Override
    public String toString()
    {
        // Same format as MonitorScenarioInfo: the name, then the identifier's toString in
        // parentheses; a missing name or identifier prints as "null".
        return name + " (" + scenarioID + ")";
    }
}
