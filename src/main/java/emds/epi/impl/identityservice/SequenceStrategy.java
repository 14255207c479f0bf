package emds.epi.impl.identityservice;

import emds.epi.decl.server.identityservice.IdentifierStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Strategy SEQUENCE: one ascending sequence per name. A value is never below the current time in
 * milliseconds, so a sequence keeps ascending across restarts of the node.
 */
public class SequenceStrategy implements IdentifierStrategy
{
    private final Map<String, Long> lastValues = new HashMap<String, Long>();

    @Override
    public String getStrategyName()
    {
        return "SEQUENCE";
    }

    @Override
    public boolean isGlobalUnique()
    {
        return false;
    }

    @Override
    public String getStringIdentifier(String name, String params)
    {
        return (params == null ? "" : params) + getLongIdentifier(name);
    }

    @Override
    public synchronized long getLongIdentifier(String name)
    {
        long next = getCurrentLongIdentifier(name);
        lastValues.put(name, Long.valueOf(next));
        return next;
    }

    @Override
    public synchronized long getCurrentLongIdentifier(String name)
    {
        Long last = lastValues.get(name);
        long now = System.currentTimeMillis();
        return last == null ? now : Math.max(last.longValue() + 1, now);
    }
}
