package emds.util;

import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is a simple cache. It provides a simple user interaction. The fifo cache
 * will maintain a limited amount of objects. If the cache is full, the oldest item in the
 * cache will be removed.
 * 
 *
 * @param <K> The key (identifier) datatype.
 * @param <V> The value datatype (what is really cached).
 */
public class FifoCache<K,V> implements Cache<K, V>, ConfigurableObject
{
	/**
	 * Holds the keys in insertion order as a ring. Once the array has wrapped around, the slot at
	 * counter always holds the oldest key.
	 */
	private static final String ATTRIBUTE_ITEMSIZE = "itemsize"; // Attribute names in the configuration.
	
	private Map<K, V> cache = new HashMap<K, V>(); // This map contains all the cached objects with their keys.
	private K[] fifo; // This array holds the FIFO.
	
	private int counter = 0; // Index where the next entry goes in the FIFO.
	private ReentrantLock lock = new ReentrantLock();
	private CacheHook<K, V> hook = null;
	
	/**
	 * Set this hook, which is notified when cache objects are added or removed.
	 * Usefull for counting data.
	 * @param hook
	 */
	public void setHook(CacheHook<K, V> hook)
	{
		this.hook = hook;
	}
	
	/**
	 * List entries in the cache.
	 * 
	 * @return Collection of cache entries.
	 */
	public Collection<V> getEntries()
	{
		// This is the map's values view rather than a copy, and it is returned without taking the
		// lock.
		return this.cache.values();
	}
	
	/**
	 * Default constructor.
	 */
	public FifoCache()
	{
		init(200);
	}
	
	/**
	 * 
	 * @param cacheSize	Fixed amount of items in the cache.
	 */
	public FifoCache(int cacheSize)
	{
		init(cacheSize);
	}

	/**
	 * Initialize this cache handler.
	 * 
	 * @param cacheSize
	 */
	@SuppressWarnings("unchecked")
	protected void init(int cacheSize)
	{
		// cacheSize must be at least 1, because put reads fifo[counter] first. A new array also
		// drops any previous insertion order.
		fifo = (K[])new Object[cacheSize];
	}
	
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception 
	{
		// Get the size of the cache.
		int cacheSize = Integer.parseInt(configurationElement.getAttribute(ATTRIBUTE_ITEMSIZE));
		// Zero or negative sizes fall back to 200, the same as the no-argument constructor. A
		// non-numeric attribute makes parseInt throw.
		if(cacheSize <= 0)
		{
			cacheSize = 200; // Set to default value.
		}
		
		init(cacheSize);
	}

	/* (non-Javadoc)
	 * @see emds.util.Cache#clear()
	 */
	public void clear()
	{
		lock.lock();
		try
		{
			// Resets to the same state as a freshly initialized cache, so the next put starts at
			// slot 0.
			counter = 0;
			cache.clear();
			for(int i = 0; i<fifo.length; i++)
			{
				fifo[i] = null;
			}
		}
		finally { lock.unlock(); }
	}

	/* (non-Javadoc)
	 * @see emds.util.Cache#put(K, V)
	 */
	public void put(K key, V value)
	{
		lock.lock();
		try
		{
			// The oldest key is evicted before its slot is overwritten, so the map never holds
			// more keys than the array has slots.
			K oldKey = fifo[counter];
			if(oldKey != null)
			{
				V oldValue = cache.remove(oldKey);
				// The hook is only told about values that were actually in the map.
				if(hook!=null && oldValue!=null)
					hook.onRemove(oldKey, oldValue);				
			}
			
			fifo[counter] = key;
			cache.put(key, value);
			// Wraps the write index. With size 3 the slots are used in the order 0, 1, 2, 0, ...
			counter = (counter + 1) % fifo.length;
			
			if(hook!=null)
				hook.onPut(key, value);
		}
		finally { lock.unlock(); }		
	}
	
	/**
	 * Get an object in the cache.
	 * 
	 * @param key
	 * @return	The value, for the provided key, in the cache.
	 */
	public V get(K key)
	{
		lock.lock();
		try
		{
			return cache.get(key);
		}
		finally { lock.unlock(); }		
	}

	/* (non-Javadoc)
	 * @see emds.util.Cache#containsKey(K)
	 */
	public boolean containsKey(K key)
	{
		lock.lock();
		try
		{
			return cache.containsKey(key);
		}
		finally { lock.unlock(); }		
	}

	/* (non-Javadoc)
	 * @see emds.util.Cache#remove(K)
	 */
	public void remove(K key)
	{
		lock.lock();
		try
		{
			// The hook is called even when the key was absent, and then receives a null value.
			V value = cache.remove(key);
			if(hook!=null)
				hook.onRemove(key, value);
		}
		finally { lock.unlock(); }
	}
	
}
