package emds.util;

/**
 * cache instance storing data by key
 *
 * @param <K> key
 * @param <V> value
 */
public interface Cache<K, V>
{
    /**
     * @param hook hook notified on changes of the cache
     */
    public void setHook(CacheHook<K, V> hook);


    /**
     * put an object into the cache
     * 
     * @param key key
     * @param data data
     */
    public void put(K key, V data);


    /**
     * return an object from the cache
     * 
     * @param key key
     * @return value of the cache entry with the given key
     */
    public V get(K key);


    /**
     * is an object for this ID found in the cache?
     * 
     * @param key key
     * @return true if contained
     */
    public boolean containsKey(K key);


    /**
     * remove an object from the cache
     * 
     * @param key key
     */
    public void remove(K key);


    /**
     * clear the cache (reset)
     */
    public void clear();
}
