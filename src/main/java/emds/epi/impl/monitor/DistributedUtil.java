/*
 * Splits process identifiers by the node that owns each one. It first looks up the group of the
 * given node, then maps each entry's node field to a node name within that group, collecting the
 * entries per target node. Each list keeps the input order.
 */
package emds.epi.impl.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.DistributedMonitoringService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DistributedUtil
{

    public static Map<String, List<ProcessIdentifier>> distribute(String orchestraNode, List<ProcessIdentifier> data) throws EpiBaseException
    {
        DistributedMonitoringService monitorService = (DistributedMonitoringService) ServiceRegistry.getServiceInstance("DistributedMonitoringService", DistributedMonitoringService.class);
        Map<String, List<ProcessIdentifier>> result = new HashMap<String, List<ProcessIdentifier>>();

        String group = monitorService.getGroupNameForNode(orchestraNode);

        for (ProcessIdentifier entry : data)
        {
            // An instance with no configured node throws a ConfigurationException and aborts the
            // whole split. For entries with nodes "a", "b", "a", the result has two keys, and the
            // list for a's node holds two entries.
            String targetNode = monitorService.getNodeForInstance(group, entry.getNode());
            if (!result.containsKey(targetNode))
            {
                result.put(targetNode, new ArrayList<ProcessIdentifier>());
            }

            result.get(targetNode).add(entry);
        }

        return result;
    }
}
