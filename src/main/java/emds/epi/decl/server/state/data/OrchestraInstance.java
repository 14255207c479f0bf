package emds.epi.decl.server.state.data;

import java.io.Serializable;

/**
 * A server instance of the cluster: its node, its address and its state.
 */
public class OrchestraInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String nodeId;
    private String instanceName;
    private String address;
    private String state;
    private long startTime;
    private long lastAlive;

    public OrchestraInstance()
    {
    }

    public OrchestraInstance(String nodeId, String instanceName, String address, String state, long startTime, long lastAlive)
    {
        this.nodeId = nodeId;
        this.instanceName = instanceName;
        this.address = address;
        this.state = state;
        this.startTime = startTime;
        this.lastAlive = lastAlive;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    public void setInstanceName(String instanceName)
    {
        this.instanceName = instanceName;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getLastAlive()
    {
        return lastAlive;
    }

    public void setLastAlive(long lastAlive)
    {
        this.lastAlive = lastAlive;
    }

    @Override
    public String toString()
    {
        return nodeId + "/" + instanceName;
    }
}
