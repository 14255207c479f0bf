/*
 * Serializable snapshot of one node's state: identifier, start time, last sign of life, address,
 * port, a textual state and a numeric runtime state. It is built either empty, for
 * property-by-property filling, or with the six-argument constructor. Every field also has a
 * setter, and nothing is computed here.
 */
package emds.epi.decl.server.state.data;

import java.io.Serializable;

/**
 * State of a node: its start time, its last sign of life, its address, port, state and the state of its runtime.
 */
public class OrchestraNodeInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String nodeId;
    /**
     * Both times are plain longs; this class neither derives nor compares them, and it fixes no
     * unit.
     */
    private long startTime;
    private long lastAlive;
    private String address;
    private int port;
    private String state;
    private int runtimeState;

    public OrchestraNodeInfo()
    {
    }

    /**
     * Sets six of the seven fields; runtimeState is not a parameter, so it stays 0 until
     * setRuntimeState is called.
     */
    public OrchestraNodeInfo(String nodeId, long startTime, long lastAlive, String address, int port, String state)
    {
        this.nodeId = nodeId;
        this.startTime = startTime;
        this.lastAlive = lastAlive;
        this.address = address;
        this.port = port;
        this.state = state;
    }

    public String getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(String nodeId)
    {
        this.nodeId = nodeId;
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

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public int getRuntimeState()
    {
        return runtimeState;
    }

    public void setRuntimeState(int runtimeState)
    {
        this.runtimeState = runtimeState;
    }

    /**
     * Prints identifier and textual state separated by a space, e.g. "n1 RUNNING"; the times,
     * address, port and runtimeState are left out.
     */
    @Override
    public String toString()
    {
        return nodeId + " " + state;
    }
}
