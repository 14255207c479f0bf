package emds.epi.decl.monitor;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

/**
 * Knows the nodes of the installation and hands out the services of other nodes as remote proxies.
 */
public interface DistributedMonitoringService extends Service
{
    /**
     * @param orchestraNode the node name
     * @return the group of the node
     * @throws EpiBaseException if the node is not configured
     */
    String getGroupNameForNode(String orchestraNode) throws EpiBaseException;

    /**
     * @param orchestraGroup the node group
     * @param instanceIdentifier the instance name (unique cell name)
     * @return the name of the node of that group running the instance
     * @throws ConfigurationException if no such node is configured
     */
    String getNodeForInstance(String orchestraGroup, String instanceIdentifier) throws ConfigurationException;

    /**
     * Returns a service of a node.
     * 
     * @param orchestraName the node name; <code>null</code>, empty or the local node give the local service
     * @param requiredClass the interface of the service
     * @param serviceName the service name
     * @param inner the local service
     * @return <code>inner</code> for the local node, otherwise a proxy to the node's service
     * @throws EpiBaseException if the node is not configured
     */
    <T> T getRemoteInterface(String orchestraName, Class<T> requiredClass, String serviceName, T inner)
            throws EpiBaseException;
}
