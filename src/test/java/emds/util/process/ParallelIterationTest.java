/*
 * Checks ParallelIteration.executionInParallel with an ExecutorMethod. The first test runs 20
 * integers on 3 threads and records, for each element, its runtime context, its thread and a cache
 * entry, with two elements made to fail. The second test covers an abort request and a null list.
 */
package emds.util.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.util.ContextManagedFifoCache;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * A method runs over a list in parallel threads, each element in its own runtime context; the
 * failed elements come back and their changes are rolled back.
 */
class ParallelIterationTest
{
    @Test
    void everyElementRunsOnceInItsOwnContext() throws Exception
    {
        List<Integer> items = IntStream.range(0, 20).boxed().collect(Collectors.toList());
        // The cache has room for 100 entries, more than the 20 elements, so a missing entry can
        // only come from a rollback and not from eviction.
        ContextManagedFifoCache<Integer, String> done = new ContextManagedFifoCache<>(100);
        Set<String> threads = ConcurrentHashMap.newKeySet();
        Set<RuntimeContext> contexts = ConcurrentHashMap.newKeySet();

        List<Integer> failed = ParallelIteration.executionInParallel(3, items, new ExecutorMethod<Integer>()
        {
            @Override
            public void execute(Integer current, int index) throws TechnicalException
            {
                assertTrue(RuntimeContext.isActive());
                contexts.add(RuntimeContext.obtainContext());
                threads.add(Thread.currentThread().getName());
                done.put(current, "x");
                // Of 0 to 19, only 6 and 13 leave remainder 6, so exactly these two throw and must
                // come back as failed.
                if (current % 7 == 6)
                {
                    throw new TechnicalException("element " + current + " fails", false);
                }
            }

            @Override
            public boolean wantAbort()
            {
                return false;
            }
        });

        // Compared as sets because the threads finish in no fixed order.
        assertEquals(Set.of(6, 13), Set.copyOf(failed));
        // 20 distinct contexts for 20 elements shows that each element got its own.
        assertEquals(20, contexts.size());
        assertEquals(3, threads.size());
        for (int i : items)
        {
            // An entry exists exactly for the elements that succeeded; the puts of 6 and 13 were
            // undone along with their contexts.
            assertEquals(!failed.contains(i), done.containsKey(i), "element " + i);
        }
    }

    @Test
    void abortSkipsAndMissingArgumentsAreRefused() throws Exception
    {
        ExecutorMethod<String> aborting = new ExecutorMethod<String>()
        {
            @Override
            public void execute(String current, int index)
            {
                throw new AssertionError("must not run");
            }

            @Override
            public boolean wantAbort()
            {
                return true;
            }
        };
        // wantAbort is true from the start, so no element runs and both come back as not done,
        // even with a thread count of 0.
        assertEquals(List.of("a", "b"), ParallelIteration.executionInParallel(0, List.of("a", "b"), aborting));
        // A null list is refused with a ConfigurationException rather than treated as empty.
        assertThrows(ConfigurationException.class, () -> ParallelIteration.executionInParallel(2, null, aborting));
    }
}
