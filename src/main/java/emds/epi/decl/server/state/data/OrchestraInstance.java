/*
 * Serializable bean that pairs a cluster node identifier with an instance name, filled through its
 * setters after the no-argument constructor.
 */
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

    public OrchestraInstance()
    {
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

    /**
     * Joins the two fields with a slash, e.g. node "n1" and instance "a" give "n1/a"; an unset
     * field prints as "null".
     */
    @Override
    public String toString()
    {
        return nodeId + "/" + instanceName;
    }
}
