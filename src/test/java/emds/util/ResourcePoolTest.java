/*
 * Tests two `ResourcePool` implementations using a `Factory` that names each resource and records
 * which ones are freed. `ResourcePoolImpl` caps how many resources it hands out, passes a released
 * resource to a waiting thread, frees idle resources once they expire, and frees everything on
 * close. `DirectResourcePoolImpl` creates a resource on every acquire and frees it on release.
 * After `close`, acquiring from either pool throws.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The pools hand out, take back, hand over to waiting threads, expire and free their resources.
 */
class ResourcePoolTest
{
    /** Makes numbered resources and remembers the freed ones. */
    static class Factory implements ResourceFactory<String, String>
    {
        /**
         * Both lists are touched only inside synchronized methods, because the pool may call the
         * factory from the waiter thread.
         */
        final List<String> created = new ArrayList<>();
        final List<String> freed = new ArrayList<>();

        @Override
        public synchronized String createResource(String configuration, boolean startup)
        {
            // The name joins the configuration, the creation count and `s` for startup or `d` for
            // on demand, so the first resource is `db0s` and the second `db1d`.
            String resource = configuration + created.size() + (startup ? "s" : "d");
            created.add(resource);
            return resource;
        }

        @Override
        public synchronized void freeResource(String resource)
        {
            freed.add(resource);
        }
    }

    @Test
    void pooledResourcesAreReusedHandedToWaitersExpiredAndFreed() throws Exception
    {
        Factory factory = new Factory();
        // The pool allows at most 2 resources, and `initialize` creates one of them at startup.
        ResourcePool<String, String> pool = new ResourcePoolImpl<>(2, factory, "db");
        pool.initialize(1, "db");

        String first = pool.aquireResource();
        String second = pool.aquireResource();
        assertEquals("db0s", first);
        assertEquals("db1d", second);
        // With both resources handed out, the call without a timeout returns null at once instead
        // of waiting.
        assertNull(pool.aquireResource(), "pool exhausted, no wait");

        // a waiting thread gets the resource another thread gives back
        AtomicReference<String> got = new AtomicReference<>();
        Thread waiter = new Thread(() -> {
            try
            {
                got.set(pool.aquireResource(5000));
            }
            catch (Exception e)
            {
                got.set(e.toString());
            }
        });
        waiter.start();
        // The sleep gives the waiter time to block in its 5000 ms wait, so the release that
        // follows hands `first` directly to it.
        Thread.sleep(200);
        pool.releaseResource(first);
        waiter.join(5000);
        assertEquals(first, got.get());

        // A resource the pool never handed out is freed through the factory instead of being
        // pooled.
        pool.releaseResource("stranger");
        assertEquals(List.of("stranger"), factory.freed);

        pool.releaseResource(second);
        // After the 20 ms sleep, the idle `second` has expired and is freed, while `first`, still
        // held, is kept; `getAll` therefore lists only `first`.
        pool.setExpiration(1);
        Thread.sleep(20);
        pool.checkResourceExpiration();
        assertEquals(List.of("stranger", second), factory.freed);
        assertEquals(List.of(first), pool.getAll());

        pool.releaseResource(first);
        // Closing frees the idle resources, and any acquire afterwards throws
        // `TechnicalException`.
        pool.close();
        assertTrue(factory.freed.contains(first));
        assertThrows(TechnicalException.class, pool::aquireResource);
    }

    @Test
    void directPoolCreatesAndFreesEachTime() throws Exception
    {
        Factory factory = new Factory();
        // Each acquire creates a new resource, and the release frees `ftp0d` at once.
        ResourcePool<String, String> pool = new DirectResourcePoolImpl<>(factory, "ftp");
        String a = pool.aquireResource();
        assertNotSame(a, pool.aquireResource());
        pool.releaseResource(a);
        assertEquals(List.of("ftp0d"), factory.freed);
        pool.close();
        assertThrows(TechnicalException.class, pool::aquireResource);
    }
}
