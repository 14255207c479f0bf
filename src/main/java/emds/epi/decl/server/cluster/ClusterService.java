/*
 * Declares the cluster-wide service. A ClusterCommand can run on all nodes, returning results in a
 * map keyed by string, or on one named node, returning a single result; both take a
 * MasterCallback. The service also answers queries about nodes, server info, the master node, and
 * cluster or load-balancing mode.
 */
package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.webservice.factory.ExportServiceMethod;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ClusterService extends Service {

    public static final String NAME = "ClusterService";
	/**
	 * String node states, as returned by getNodeState(nodeName).
	 */
	public static final String STATE_STARTUP = "STARTUP";
	public static final String STATE_ACTIVE = "ACTIVE";
	public static final String STATE_INACTIVE = "INACTIVE";
	public static final String STATE_SHUTDOWN = "SHUTDOWN";
	public static final String STATE_SHUTDOWN_SWITCH = "SHUTDOWNOK";
	public static final String CLUSTER_GLOBAL_NAME = "CLUSTER.GLOBAL.ALL";
	/**
	 * Integer codes kept separate from the string states above. The no-argument getNodeState
	 * returns an int, while the overload with a node name returns a String.
	 */
	public static final int STATE_IS_MASTER = 0;
	public static final int STATE_IS_UNDEFINED = -1;
	public static final int STATE_IS_HAS_OTHER_MASTER = 1;

	/**
	 * Returns state information about the given node.
	 */
	public String getNodeState(final String nodeName);
	
    /**
     * Values are Serializable, so a caller must cast each node's result to the type its command
     * produces.
     */
    public Map<String, Serializable> executeClusterCommand(final ClusterCommand clusterCommand, final MasterCallback callback) throws EpiBaseException;
    
    public Serializable executeNodeCommand(final String nodeName,final ClusterCommand clusterCommand, final MasterCallback callback) throws EpiBaseException;
    
    public Collection<String> getClusterNodes();

    public List<OrchestraInstance> getServerInfo() throws EpiBaseException;
    /**
     * The overload narrows the result from a list of OrchestraInstance to the OrchestraNodeInfo of
     * one named node.
     */
    public OrchestraNodeInfo getServerInfo(final String nodeName) throws EpiBaseException;

    public String checkMasterNode(final String caller);

    public void setMasterNode(final String masterNodeName);
    
    public String getMasterNode();
    
    public int getNodeState();

    /**
     * method to determine cluster mode
     * @return true if we are a part of a cluster
     */
    public boolean isClusterModeActive();
    
    public boolean isLoadBalancingActive();
    
    /**
     * Among this interface's methods, only getNodeInfo is exported.
     */
    @ExportServiceMethod(parameterNames = "")
    public String getNodeInfo();
}
