/*
 * Hands out long identifiers per name. A high value comes from the wrapped strategy, asked under
 * the name prefixed with "HILO.", and a low value is counted in memory from 0 up to maxLow - 1;
 * each identifier is high * maxLow + low. Both identifier methods synchronize on the instance
 * because they share the per-name state map.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.identityservice.IdentifierStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Strategy HILO: per name, a high value taken from a sequence and a low value counted in memory up to
 * a maximum; the identifier is high * maximum + low.
 */
public class HiLoStrategy implements IdentifierStrategy
{
    private final IdentifierStrategy sequence;

    private final int maxLow;

    /**
     * Per name: index 0 holds the current high value, index 1 the next low value.
     */
    private final Map<String, long[]> hiLo = new HashMap<String, long[]>();

    public HiLoStrategy(IdentifierStrategy sequence, int maxLow)
    {
        this.sequence = sequence;
        this.maxLow = maxLow;
    }

    @Override
    public String getStrategyName()
    {
        return "HILO";
    }

    @Override
    public boolean isGlobalUnique()
    {
        return sequence.isGlobalUnique();
    }

    @Override
    public String getStringIdentifier(String name, String params) throws EpiBaseException
    {
        // The params text, or nothing when it is null, is put in front of the number.
        return (params == null ? "" : params) + getLongIdentifier(name);
    }

    @Override
    public synchronized long getLongIdentifier(String name) throws EpiBaseException
    {
        long[] state = hiLo.get(name);
        // A new high is fetched on the first use of a name and each time maxLow identifiers have
        // been handed out; e.g. with maxLow 100 and high 7, calls return 700 to 799 and the next
        // call fetches a new high.
        if (state == null || state[1] >= maxLow)
        {
            state = new long[] { sequence.getLongIdentifier("HILO." + name), 0 };
            hiLo.put(name, state);
        }
        return state[0] * maxLow + state[1]++;
    }

    @Override
    public synchronized long getCurrentLongIdentifier(String name) throws EpiBaseException
    {
        long[] state = hiLo.get(name);
        if (state == null || state[1] >= maxLow)
        {
            // When the block is used up or was never started, this returns the wrapped strategy's
            // current value times maxLow without fetching a new high.
            return sequence.getCurrentLongIdentifier("HILO." + name) * maxLow;
        }
        return state[0] * maxLow + state[1];
    }
}
