/*
 * Tests three caching structures. `FifoCache` evicts its oldest entry and reports each removal to
 * a hook. `ContextManagedFifoCache` keeps changes made inside a runtime context when that context
 * commits and undoes them when it rolls back. `GlobalQNameSet` treats a namespace's global topic
 * as pausing every topic in that namespace, while still tracking individual local topics.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.decl.server.queuing.QueueConstants;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * The FIFO caches drop their oldest entry; the context managed cache undoes the changes of a
 * rolled back runtime context; the paused-topic set knows global and local topics.
 */
class CacheTest
{
    @Test
    void fifoCacheEvictsOldestAndTellsHook()
    {
        List<String> removed = new ArrayList<>();
        // Capacity 2 means the third put, of `c`, evicts `a`, the first key inserted.
        FifoCache<String, Integer> cache = new FifoCache<>(2);
        cache.setHook(new CacheHook<String, Integer>()
        {
            @Override
            public void onPut(String key, Integer value)
            {
            }

            @Override
            public void onRemove(String key, Integer value)
            {
                removed.add(key + "=" + value);
            }
        });
        cache.put("a", 1);
        cache.put("b", 2);
        cache.put("c", 3);
        assertFalse(cache.containsKey("a"));
        assertEquals(3, cache.get("c"));
        // Only `onRemove` records anything, and eviction counts as a removal; exactly one entry
        // was evicted.
        assertEquals(List.of("a=1"), removed);
    }

    @Test
    void contextManagedCacheKeepsCommittedAndUndoesRolledBackChanges() throws Exception
    {
        ContextManagedFifoCache<String, String> cache = new ContextManagedFifoCache<>(10);

        // The cache never receives the handle, so the put below is tied to the context only
        // because `createContext` opened it beforehand.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        cache.put("kept", "1");
        handle.commit();
        handle.close();

        handle = RuntimeContext.createContext(true);
        cache.put("lost", "2");
        cache.remove("kept");
        // Inside the context, the removal is already visible to reads in that same context.
        assertNull(cache.get("kept"));
        // Rolling back restores `kept`, which was committed by the first context, and drops
        // `lost`, which was added only in this one.
        handle.rollback();
        handle.close();

        assertEquals("1", cache.get("kept"));
        assertFalse(cache.containsKey("lost"));

        // outside of a context a change stands at once
        cache.remove("kept");
        assertNull(cache.get("kept"));
    }

    @Test
    void globalTopicPausesTheWholeScenario()
    {
        GlobalQNameSet paused = new GlobalQNameSet();
        QName local = new QName("urn:orders", "inbound");
        QName other = new QName("urn:orders", "outbound");
        paused.add(local);
        assertTrue(paused.isLocalPaused(local));
        assertFalse(paused.containsGlobal(other));

        // After the namespace's global topic is added, `containsGlobal` holds for any topic of
        // `urn:orders`; `getReason` names the global topic for `other` but still names the local
        // entry for `local`.
        QName global = QueueConstants.getGlobalTopic("urn:orders");
        paused.add(global);
        assertTrue(paused.containsGlobal(other));
        assertEquals(global, paused.getReason(other));
        assertEquals(local, paused.getReason(local));
        paused.remove(global);
        assertFalse(paused.isGlobalPaused(other));
    }
}
