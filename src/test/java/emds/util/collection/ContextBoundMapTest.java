/*
 * Checks that a ContextBoundMap holds writes made while a runtime context is open: the writing
 * thread sees them, another thread does not until commit, and rollback discards them. It also
 * checks that a full FifoSet evicts its oldest element.
 */
package emds.util.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Changes of a context bound map are seen inside their runtime context only, and reach the map
 * when the context commits; the FIFO set forgets its oldest entry.
 */
class ContextBoundMapTest
{
    /**
     * A new thread has no runtime context, so it sees only committed content; the copy is taken
     * inside that thread and join makes it visible to the caller.
     */
    private static Map<String, String> seenByOtherThread(ContextBoundMap<String, String> map) throws Exception
    {
        AtomicReference<Map<String, String>> seen = new AtomicReference<>();
        Thread reader = new Thread(() -> seen.set(Map.copyOf(map.getReadOnlyMap())));
        reader.start();
        reader.join();
        return seen.get();
    }

    @Test
    void changesApplyOnCommitOnly() throws Exception
    {
        ContextBoundMap<String, String> map = new ContextBoundMap<>();
        map.put("base", "0");

        // createContext(true) opens a context on this thread; the put and remove that follow are
        // held in it until commit.
        RuntimeContextHandle handle = RuntimeContext.createContext(true);
        map.put("new", "1");
        map.remove("base");
        assertEquals("1", map.get("new"));
        assertFalse(map.contains("base"));
        assertEquals(Map.of("base", "0"), seenByOtherThread(map));
        handle.commit();
        handle.close();
        assertEquals(Map.of("new", "1"), seenByOtherThread(map));

        handle = RuntimeContext.createContext(true);
        map.clear();
        map.put("gone", "2");
        // Rollback drops both the clear and the put, so the committed content stays {new=1} and
        // "gone" is unknown.
        handle.rollback();
        handle.close();
        assertEquals(Map.of("new", "1"), map.getReadOnlyMap());
        assertNull(map.get("gone"));
    }

    @Test
    void fifoSetForgetsOldest()
    {
        FifoSet<Integer> set = new FifoSet<>(2);
        assertTrue(set.add(1));
        // A duplicate add returns false; adding 3 to the full set of capacity 2 then evicts 1, the
        // oldest, leaving {2, 3}.
        assertFalse(set.add(1));
        set.add(2);
        set.add(3);
        assertEquals(Set.of(2, 3), Set.copyOf(set));
    }
}
