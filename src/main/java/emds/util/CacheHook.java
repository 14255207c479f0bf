package emds.util;

/**
 * hook beeing called by a cache of an item changes
 *
 * @param <K> cache key
 * @param <V> cache value
 */
public interface CacheHook<K, V>
{
    /**
     * item removed
     * 
     * @param key key
     * @param value value
     */
    public void onRemove(K key, V value);


    /**
     * inserted in the cache
     * 
     * @param key key
     * @param value value
     */
    public void onPut(K key, V value);
}
