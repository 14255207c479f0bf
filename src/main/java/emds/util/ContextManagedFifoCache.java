package emds.util;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

/**
 * this cache registers callbacks at transaction context to compensate the cache instance in case of a rollback
 *
 * @param <K> key
 * @param <V> value
 */
public class ContextManagedFifoCache<K, V> extends FifoCache<K, V>
{
    /**
     * initialise the cache
     * 
     * @param cacheSize size
     */
    public ContextManagedFifoCache(int cacheSize)
    {
        super.init(cacheSize);
    }


    /**
     * constructor initializing cache with 200 entries
     */
    public ContextManagedFifoCache()
    {
        // Default capacity of 200 entries.
        super.init(200);
    }

    private void intCompensatePut(final K key)
    {
        super.remove(key);
    }


    /**
     * Registers with the current RuntimeContext; rolling back removes the key again.
     */
    @Override
    public void put(final K key, V data)
    {
        super.put(key, data);
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            @Override
            public void rollback()
            {
                intCompensatePut(key);
            }
        });
    }

    private void intCompensateRemove(final K key, V data)
    {
        super.put(key, data);
    }


    @Override
    public void remove(final K key)
    {
        // Read before removal so that a rollback can put the value back.
        final V data = get(key);

        super.remove(key);

        RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
        {
            @Override
            public void rollback()
            {
                intCompensateRemove(key, data);
            }
        });
    }
}
