/*
 * Provides the cluster service for a server made of one node. getServerInfo() builds a single
 * OrchestraInstance from BaseNodeData's node id and unique cell name. getServerInfo(String)
 * answers only for that node id, by asking the registered ServerLifecycle service. Configuration
 * and release do nothing, and each other member throws the UnsupportedOperationException built by
 * notImplemented. No state is held: each call reads BaseNodeData again.
 */
package emds.epi.impl.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterCommand;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.cluster.MasterCallback;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.impl.baseservice.BaseNodeData;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The cluster service ("ClusterService") of a server that runs without a cluster: its one instance is this
 * node. The cluster engine (cluster commands, master election) is not written.
 */
public class ClusterServiceImpl implements ClusterService
{
    /**
     * The configuration element is ignored, so no attribute of it has any effect on this service.
     */
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
    }

    /**
     * Nothing is acquired, so there is nothing to release.
     */
    @Override
    public void releaseService()
    {
    }

    /**
     * @return the one server instance: this node
     */
    @Override
    public List<OrchestraInstance> getServerInfo() throws EpiBaseException
    {
        OrchestraInstance instance = new OrchestraInstance();
        instance.setNodeId(BaseNodeData.getNodeId());
        instance.setInstanceName(BaseNodeData.getUniqueCellName());
        // Collections.singletonList is immutable, so callers cannot add instances to the returned
        // list.
        return Collections.singletonList(instance);
    }

    /**
     * @return the information of this node, null for any other node (not available without a cluster)
     */
    @Override
    public OrchestraNodeInfo getServerInfo(String nodeName) throws EpiBaseException
    {
        // The name must equal the node id, not the cell name; any other name, including null, gets
        // null here.
        if (!BaseNodeData.getNodeId().equals(nodeName))
            return null;
        ServerLifecycle lifecycle = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
        return lifecycle.getNodeInfo(null);
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes "throw
     * notImplemented(...)" and the compiler sees the method end there even where a value is
     * declared as result.
     */
    private static UnsupportedOperationException notImplemented(String member)
    {
        return new UnsupportedOperationException("ClusterService." + member + " is not implemented");
    }

    @Override
    public String getNodeState(String nodeName)
    {
        throw notImplemented("getNodeState");
    }

    @Override
    public Map<String, Serializable> executeClusterCommand(ClusterCommand clusterCommand, MasterCallback callback) throws EpiBaseException
    {
        throw notImplemented("executeClusterCommand");
    }

    @Override
    public Serializable executeNodeCommand(String nodeName, ClusterCommand clusterCommand, MasterCallback callback) throws EpiBaseException
    {
        throw notImplemented("executeNodeCommand");
    }

    @Override
    public Collection<String> getClusterNodes()
    {
        throw notImplemented("getClusterNodes");
    }

    @Override
    public String checkMasterNode(String caller)
    {
        throw notImplemented("checkMasterNode");
    }

    @Override
    public void setMasterNode(String masterNodeName)
    {
        throw notImplemented("setMasterNode");
    }

    @Override
    public String getMasterNode()
    {
        throw notImplemented("getMasterNode");
    }

    @Override
    public int getNodeState()
    {
        throw notImplemented("getNodeState");
    }

    /**
     * Throws instead of answering, so even a check for cluster mode fails on this server.
     */
    @Override
    public boolean isClusterModeActive()
    {
        throw notImplemented("isClusterModeActive");
    }

    @Override
    public boolean isLoadBalancingActive()
    {
        throw notImplemented("isLoadBalancingActive");
    }

    @Override
    public String getNodeInfo()
    {
        throw notImplemented("getNodeInfo");
    }
}
