package emds.epi.impl.identityservice;

import emds.epi.decl.server.identityservice.IdentifierStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Strategy LOCALIDENT: identifiers unique on this node only; the string form holds the prefix, the node
 * id, the start time of the service and a counter per name.
 */
public class LocalIdentStrategy implements IdentifierStrategy
{
    private final String nodeId;

    private final long startTime = System.currentTimeMillis();

    private final Map<String, Long> counters = new HashMap<String, Long>();

    public LocalIdentStrategy(String nodeId)
    {
        this.nodeId = nodeId;
    }

    @Override
    public String getStrategyName()
    {
        return "LOCALIDENT";
    }

    @Override
    public boolean isGlobalUnique()
    {
        return false;
    }

    @Override
    public String getStringIdentifier(String name, String params)
    {
        return (params == null ? "" : params) + nodeId + "_" + startTime + "_" + getLongIdentifier(name);
    }

    @Override
    public synchronized long getLongIdentifier(String name)
    {
        long next = getCurrentLongIdentifier(name);
        counters.put(name, Long.valueOf(next));
        return next;
    }

    @Override
    public synchronized long getCurrentLongIdentifier(String name)
    {
        Long last = counters.get(name);
        return last == null ? 1 : last.longValue() + 1;
    }
}
