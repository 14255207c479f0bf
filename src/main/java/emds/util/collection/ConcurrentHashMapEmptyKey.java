/*
 * Lets a ConcurrentHashMap hold a null key: every method that takes a key passes it through mask,
 * which swaps null for the EmptyKey constant, and the entry view passes keys back through unmask
 * so callers see null again. All state lives in the one backing map. The entry set is a view over
 * that map, so changes made through either side show in the other.
 */
package emds.util.collection;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A {@link ConcurrentHashMap} that also accepts the <code>null</code> key (e.g. an unset scenario identifier).
 * The <code>null</code> key is stored under an internal marker; values must not be <code>null</code>.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ConcurrentHashMapEmptyKey<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** stands for the null key inside the backing map */
    private enum EmptyKey
    {
        /**
         * Being an enum constant, the marker equals no key the caller can supply and keeps its
         * identity after serialization, so a deserialized map still finds its null key.
         */
        INSTANCE
    }

    private final ConcurrentHashMap<Object, V> map = new ConcurrentHashMap<Object, V>();

    /**
     * Transient, so after deserialization it is null and entrySet() builds it again; the view
     * holds no state of its own.
     */
    private transient Set<Map.Entry<K, V>> entrySet;

    /**
     * Creates an empty map.
     */
    public ConcurrentHashMapEmptyKey()
    {
    }

    private static Object mask(Object key)
    {
        return key == null ? EmptyKey.INSTANCE : key;
    }

    @SuppressWarnings("unchecked")
    private static <K> K unmask(Object key)
    {
        // Identity comparison is enough because the marker is a single enum constant; any other
        // key is returned as given through an unchecked cast.
        return key == EmptyKey.INSTANCE ? null : (K) key;
    }

    @Override
    public int size()
    {
        return map.size();
    }

    @Override
    public boolean isEmpty()
    {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key)
    {
        return map.containsKey(mask(key));
    }

    @Override
    public boolean containsValue(Object value)
    {
        return map.containsValue(value);
    }

    @Override
    public V get(Object key)
    {
        return map.get(mask(key));
    }

    @Override
    public V put(K key, V value)
    {
        return map.put(mask(key), value);
    }

    @Override
    public V remove(Object key)
    {
        return map.remove(mask(key));
    }

    @Override
    public void clear()
    {
        map.clear();
    }

    @Override
    public V putIfAbsent(K key, V value)
    {
        return map.putIfAbsent(mask(key), value);
    }

    @Override
    public boolean remove(Object key, Object value)
    {
        return map.remove(mask(key), value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue)
    {
        return map.replace(mask(key), oldValue, newValue);
    }

    @Override
    public V replace(K key, V value)
    {
        return map.replace(mask(key), value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        // Creation is not synchronized, so two threads may each build a view; both read the same
        // backing map.
        if (entrySet == null)
        {
            entrySet = new EntrySet();
        }
        return entrySet;
    }

    /** view of the entries with the marker turned back into the null key */
    private final class EntrySet extends AbstractSet<Map.Entry<K, V>>
    {
        @Override
        public Iterator<Map.Entry<K, V>> iterator()
        {
            final Iterator<Map.Entry<Object, V>> inner = map.entrySet().iterator();
            return new Iterator<Map.Entry<K, V>>()
            {
                @Override
                public boolean hasNext()
                {
                    return inner.hasNext();
                }

                @Override
                public Map.Entry<K, V> next()
                {
                    final Map.Entry<Object, V> entry = inner.next();
                    // The entry is a copy holding the unmasked key. Its setValue writes both the
                    // copy and the backing entry, so the change reaches the map.
                    return new AbstractMap.SimpleEntry<K, V>(ConcurrentHashMapEmptyKey.<K>unmask(entry.getKey()), entry.getValue())
                    {
                        private static final long serialVersionUID = 1L;

                        @Override
                        public V setValue(V value)
                        {
                            super.setValue(value);
                            return entry.setValue(value);
                        }
                    };
                }

                @Override
                public void remove()
                {
                    // Removes through the backing iterator, so the current entry can be dropped
                    // during iteration.
                    inner.remove();
                }
            };
        }

        @Override
        public int size()
        {
            return map.size();
        }

        @Override
        public boolean contains(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            // A null here means the key is absent, because the backing map holds no null values.
            // For example, contains on an entry (null, "x") looks up the marker and compares "x"
            // with the stored value.
            V value = map.get(mask(entry.getKey()));
            return value != null && value.equals(entry.getValue());
        }

        @Override
        public boolean remove(Object o)
        {
            if (!(o instanceof Map.Entry))
            {
                return false;
            }
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            // Deletes only while the key still maps to an equal value, so an entry whose value
            // changed in the meantime stays in place.
            return map.remove(mask(entry.getKey()), entry.getValue());
        }

        @Override
        public void clear()
        {
            map.clear();
        }
    }
}
