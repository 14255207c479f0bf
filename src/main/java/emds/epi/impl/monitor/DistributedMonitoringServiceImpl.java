/*
 * Keeps an in-memory catalog of orchestra nodes and resolves a node name, or a group and instance
 * pair, either to a locally registered service or to a web-service proxy held by NodeInfo.
 * loadConfiguration builds the catalog from the database rows plus a synthetic local node. It must
 * run before any lookup, because every lookup reads nodeMap and the URL pattern it sets. saveNode
 * and deleteNode write through Hibernate and then update nodeMap and nodeNames, so lookups see the
 * change without a reload. Passwords are encrypted in the database and held decrypted in memory.
 */
package emds.epi.impl.monitor;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.DistributedMonitoringService;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.state.data.OrchestraNodeData;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.security.TwoWayPassword;
import emds.util.LocalizedStringRepository;
import emds.util.hibernate.HibernateContext;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class DistributedMonitoringServiceImpl implements DistributedMonitoringService
{
    private static String ELEMENT_URLPATTERN = "urlpattern";
    private static String ATTRIBUTE_URLPATTERN = "value";

    /**
     * Node name to connection data; nodeNames keeps the same names in insertion order for
     * getAllNodes.
     */
    private Map<String, NodeInfo> nodeMap = new HashMap<String, NodeInfo>();
    private List<String> nodeNames = new ArrayList<String>();

    private String urlPattern;
    /**
     * A node name equal to this id is treated as the local node by the getRemoteInterface methods,
     * without consulting nodeMap.
     */
    private String localName;
    static final String LOCAL_GROUP = "LOCAL";

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        // The value attribute of the urlpattern child is the endpoint template that each NodeInfo
        // fills with its node's host, port and protocol.
        ConfigurationElement pattern = configurationElement.getChild(ELEMENT_URLPATTERN);
        this.urlPattern = pattern.getAttribute(ATTRIBUTE_URLPATTERN);
        this.localName = BaseNodeData.getNodeId();

        List<OrchestraNodeData> nodes = getOrchestraNodes();

        if (nodes == null)
            return;

        for (OrchestraNodeData node : nodes)
        {
            // A repeated node name replaces the earlier map entry, while nodeNames receives the
            // name again.
            this.nodeMap.put(node.getName(), new NodeInfo(node, this.urlPattern));
            this.nodeNames.add(node.getName());
        }
    }

    public String getGroupNameForNode(String orchestraNode) throws EpiBaseException
    {
        NodeInfo nodeInfo = this.nodeMap.get(orchestraNode);
        if (nodeInfo == null)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.node_{0}_is_not_configured", new Object[]{orchestraNode}));

        return nodeInfo.getOrcNodeData().getGroup();
    }

    /**
     * Returns a synthetic local node first, then every stored row not flagged local, with each
     * password decrypted. For a unique cell name "cellA", the synthetic node has group LOCAL,
     * instance name "cellA" and name "LOCAL/cellA". Any failure is wrapped in a
     * TechnicalException.
     */
    public List<OrchestraNodeData> getOrchestraNodes() throws EpiBaseException
    {
        HibernateContext hibernateContext = new HibernateContext();
        Session session = hibernateContext.getHibernateSession();
        List<OrchestraNodeData> result = new ArrayList<OrchestraNodeData>();
        List<OrchestraNodeData> tempResult = null;

        try
        {
            tempResult = session.createCriteria(OrchestraNodeData.class).list();
            // The session is released as soon as the query returns; release takes null on success
            // and the caught exception on failure.
            hibernateContext.release(null);
            OrchestraNodeData localNode = new OrchestraNodeData();
            localNode.setGroup(LOCAL_GROUP);
            localNode.setInstanceName(BaseNodeData.getUniqueCellName());
            localNode.setLocal(true);
            localNode.setName(LOCAL_GROUP + "/" + BaseNodeData.getUniqueCellName());
            result.add(localNode);

            if (tempResult != null)
                for (OrchestraNodeData node : tempResult)
                {
                    // Stored rows flagged local are dropped because the synthetic node built above
                    // already stands for this node.
                    if (node.isLocal())
                        continue;

                    String encrypted = node.getPassword();
                    String password = TwoWayPassword.createFromEncryptedData(encrypted).getPassword();
                    node.setPassword(password);
                    result.add(node);
                }

            return result;
        }
        catch (Exception e)
        {
            hibernateContext.release(e);
            throw new TechnicalException(e, false);
        }
    }

    /**
     * Returns null for an unknown name, whereas getGroupNameForNode throws a
     * ConfigurationException.
     */
    public OrchestraNodeData getOrchestraNode(String nodeID) throws EpiBaseException
    {
        if (this.nodeMap.containsKey(nodeID))
            return this.nodeMap.get(nodeID).getOrcNodeData();

        return null;
    }

    public void saveNode(OrchestraNodeData node) throws EpiBaseException
    {
        HibernateContext hibernateContext = new HibernateContext();
        Session session = hibernateContext.getHibernateSession();
        Exception lastError = null;

        if (node.getGroup() == null)
            throw new TechnicalException(LocalizedStringRepository.get("message.the_group_name_is_empty"), false);

        // The instance name must contain a comma after its first character. For example,
        // "cell,node" passes (comma at index 4), while ",node" (index 0) and "cell" (index -1) are
        // rejected.
        if ((node.getInstanceName() == null) || (node.getInstanceName().indexOf(",") <= 0))
            throw new TechnicalException(LocalizedStringRepository.get("message.instancename_is_unique_cell_name"), false);

        // Only one node per group may carry a given instance name. A match is allowed only when it
        // is this same node, which makes the call an update.
        String orchNode = intNodeForInstance(node.getGroup(), node.getInstanceName());

        if ((orchNode != null) && (!node.getName().equals(orchNode)))
            throw new TechnicalException(LocalizedStringRepository.get("message.within_a_group_only_one_node_can_have_instancename_{0}", new Object[]{node.getInstanceName()}), false);

        try
        {
            // The password is encrypted only for the write. Evicting detaches the object, so
            // restoring the plaintext afterwards is not written by a later flush.
            String password = node.getPassword();
            String encrypted = TwoWayPassword.createFromData(password).getEncryptedPassword();
            node.setPassword(encrypted);
            session.saveOrUpdate(node);
            session.flush();
            session.evict(node);
            node.setPassword(password);
            // A fresh NodeInfo drops the proxies cached for the old entry, so a changed host, port
            // or SSL flag takes effect on the next lookup.
            this.nodeMap.put(node.getName(), new NodeInfo(node, this.urlPattern));
            if (!this.nodeNames.contains(node.getName()))
                this.nodeNames.add(node.getName());

        }
        catch (Exception e)
        {
            lastError = e;
            throw new TechnicalException(e, false);
        }
        finally
        {
            hibernateContext.release(lastError);
        }
    }

    public void deleteNode(OrchestraNodeData node) throws EpiBaseException
    {
        HibernateContext hibernateContext = new HibernateContext();
        Session session = hibernateContext.getHibernateSession();
        Exception lastError = null;

        try
        {
            session.delete(node);
            String nodeName = node.getName();
            this.nodeMap.remove(nodeName);
            this.nodeNames.remove(nodeName);

        }
        catch (Exception e)
        {
            lastError = e;
            throw new TechnicalException(e, false);
        }
        finally
        {
            hibernateContext.release(lastError);
        }
    }

    /**
     * A null, empty or local-id name, or a node flagged local (including the synthetic "LOCAL/..."
     * node), resolves through the local registry. Any other configured node yields a proxy, and an
     * unknown name throws a ConfigurationException.
     */
    public <T extends Service> T getRemoteInterfaceV2(String orchestraName, Class<T> requiredClass, String serviceName) throws EpiBaseException
    {
        if ((orchestraName == null) || (orchestraName.length() == 0) || (orchestraName.equals(this.localName)))
            return (T) ServiceRegistry.getServiceInstance(serviceName, requiredClass);
        NodeInfo nodeInfo = this.nodeMap.get(orchestraName);
        if (nodeInfo == null)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.node_{0}_is_not_configured", new Object[]{orchestraName}));

        if (nodeInfo.getOrcNodeData().isLocal())
            return (T) ServiceRegistry.getServiceInstance(serviceName, requiredClass);
        else
            return nodeInfo.getProxy(requiredClass, serviceName);
    }

    /**
     * Uses the first node whose group and instance name both match. saveNode rejects a second node
     * with the same pair, but rows loaded from the database are not checked for it.
     */
    public <T extends Service> T getRemoteInterfaceForGroupV2(String orchestraGroup, String instanceIdentifier, Class<T> requiredClass, String serviceName) throws EpiBaseException
    {
        for (NodeInfo nodeInfo : this.nodeMap.values())
        {
            if (nodeInfo.isIdentical(orchestraGroup, instanceIdentifier))
            {
                return getRemoteInterfaceV2(nodeInfo.getOrcNodeData().getName(), requiredClass, serviceName);
            }
        }

        throw new ConfigurationException(LocalizedStringRepository.get("exception.node_{0}_is_not_configured", new Object[]{orchestraGroup + "/" + instanceIdentifier}));
    }

    /**
     * Follows the same local-or-remote decision as getRemoteInterfaceV2, but returns the
     * caller-supplied inner object in the local case instead of asking the registry.
     */
    public <T> T getRemoteInterface(String orchestraName, Class<T> requiredClass, String serviceName, T inner) throws EpiBaseException
    {
        if ((orchestraName == null) || (orchestraName.length() == 0) || (orchestraName.equals(this.localName)))
            return inner;

        NodeInfo nodeInfo = this.nodeMap.get(orchestraName);
        if (nodeInfo == null)
            throw new ConfigurationException(LocalizedStringRepository.get("exception.node_{0}_is_not_configured", new Object[]{orchestraName}));

        if (nodeInfo.getOrcNodeData().isLocal())
            return inner;
        else
            return nodeInfo.getProxy(requiredClass, serviceName);
    }

    public <T> T getRemoteInterfaceForGroup(String orchestraGroup, String instanceIdentifier, Class<T> requiredClass, String serviceName, T localInterface) throws EpiBaseException
    {
        for (NodeInfo nodeInfo : this.nodeMap.values())
        {
            if (nodeInfo.isIdentical(orchestraGroup, instanceIdentifier))
            {
                return getRemoteInterface(nodeInfo.getOrcNodeData().getName(), requiredClass, serviceName, localInterface);
            }
        }

        throw new ConfigurationException(LocalizedStringRepository.get("exception.node_{0}_is_not_configured", new Object[]{orchestraGroup + "/" + instanceIdentifier}));
    }

    /**
     * Throwing variant of intNodeForInstance, for callers that need a node to exist.
     */
    public String getNodeForInstance(String orchestraGroup, String instanceIdentifier) throws ConfigurationException
    {
        String resultNode = intNodeForInstance(orchestraGroup, instanceIdentifier);

        if (resultNode != null)
            return resultNode;
        else
            throw new ConfigurationException(LocalizedStringRepository.get("exception.node_{0}_is_not_configured", new Object[]{orchestraGroup + "/" + instanceIdentifier}));
    }

    /**
     * Linear scan of nodeMap that returns null when nothing matches. A null group throws a
     * NullPointerException inside isIdentical.
     */
    public String intNodeForInstance(String orchestraGroup, String instanceIdentifier) throws ConfigurationException
    {
        for (NodeInfo nodeInfo : this.nodeMap.values())
        {
            if (nodeInfo.isIdentical(orchestraGroup, instanceIdentifier))
            {
                return nodeInfo.getOrcNodeData().getName();
            }
        }

        return null;
    }


    /**
     * Returns the field itself rather than a copy, so later saves and deletes show up in the list
     * the caller holds.
     */
    public List<String> getAllNodes()
    {
        return this.nodeNames;
    }


    public void releaseService()
    {

    }

    /**
     * Builds a throwaway NodeInfo from the given data instead of using nodeMap, so settings that
     * are not yet saved can be tested. Failure to create the proxy surfaces as a
     * TechnicalException from getProxy, outside the try block.
     */
    public void ping(OrchestraNodeData node) throws EpiBaseException
    {
        if (node.isLocal())
            return;

        MasterdataService service = null;

        final NodeInfo newNode = new NodeInfo(node, this.urlPattern);
        service = newNode.getProxy(MasterdataService.class, "MasterdataService");

        try
        {
            service.ping();
        }
        catch (Exception e)
        {
            // The proxy delivers some failures wrapped this way, so the message of the wrapped
            // cause is used because it says more than the wrapper's own message.
            if (e instanceof UndeclaredThrowableException)
            {
                UndeclaredThrowableException exception = (UndeclaredThrowableException) e;
                throw new ConfigurationException(exception.getUndeclaredThrowable().getMessage(), e);
            }
            else
                throw new ConfigurationException(e);
        }
    }
}
