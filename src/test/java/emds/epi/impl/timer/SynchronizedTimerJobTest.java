/*
 * Checks that SynchronizedTimerJob runs its wrapped job only while it holds the lock for the job's
 * target reference. A second thread takes that lock directly through the LockingService and keeps
 * it, so the test can see both outcomes: the job built with false throws, and the one built with
 * true returns without running. Two latches order the threads, and a static counter records how
 * often the wrapped job ran.
 */
package emds.epi.impl.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.sync.LockingService;
import emds.epi.decl.server.timer.TimerJob;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.TestServer;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** SynchronizedTimerJob runs its job under the lock of the configured LockingService. */
class SynchronizedTimerJobTest
{
    /**
     * Shared by every CountingJob, FailingJob included. FailingJob throws before it counts, so the
     * second test never changes it, and the counts of the first test hold in any test order.
     */
    private static final AtomicInteger runs = new AtomicInteger();

    /** The decorated job: counts its runs. */
    static class CountingJob implements TimerJob
    {
        private static final long serialVersionUID = 1L;

        public String getDescription()
        {
            return "count";
        }

        public boolean reExecuteOnError()
        {
            return false;
        }

        public boolean isBoundToOriginalNode()
        {
            return false;
        }

        public String inferTargetNode()
        {
            return null;
        }

        public boolean isGloballyUniqueTimer()
        {
            return false;
        }

        public String getIdentifier()
        {
            return "count";
        }

        public void execute() throws TechnicalException
        {
            runs.incrementAndGet();
        }
    }

    /** A job that fails with a technical error. */
    static class FailingJob extends CountingJob
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void execute() throws TechnicalException
        {
            throw new TechnicalException("job failed", false);
        }
    }

    @Test
    void runsUnderLockAndSkipsWhenLockIsHeld() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        Reference<ProcessModell> target = new Reference<ProcessModell>("scn", "ProcessModell", 5);
        Duration wait = new Duration(200, TimeUnit.MILLISECOND);
        // Both jobs guard the same reference, ProcessModell 5 of scenario scn. The holder thread
        // below locks it under the name processmodell:5.
        SynchronizedTimerJob strict = new SynchronizedTimerJob(new CountingJob(), target, false, wait);
        SynchronizedTimerJob lenient = new SynchronizedTimerJob(new CountingJob(), target, true, wait);

        strict.execute();
        strict.execute();
        assertEquals(2, runs.get());

        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The holder takes the lock in a runtime context of its own and counts down held only once
        // it has the lock. It then waits on done, so the lock stays taken while the main thread
        // checks both jobs.
        Thread holder = new Thread(() ->
        {
            RuntimeContextHandle handle = RuntimeContext.createContext(true);
            try
            {
                ServiceRegistry.getServiceInstance(LockingService.NAME, LockingService.class)
                    .aquireLock("scn", "processmodell:5", null, true, false);
                held.countDown();
                done.await();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            finally
            {
                handle.close();
            }
        });
        holder.start();
        held.await();
        // While the lock is taken, the job built with false fails with a TechnicalException and
        // the one built with true returns quietly. Neither runs its job, so the count stays 2.
        assertThrows(TechnicalException.class, strict::execute);
        lenient.execute();
        assertEquals(2, runs.get());

        // Releasing done lets the holder close its context and end. After the join the lock is
        // free, and the lenient job runs again, which takes the count to 3.
        done.countDown();
        holder.join();
        lenient.execute();
        assertEquals(3, runs.get());
    }

    @Test
    void reportsJobErrorWhenLockFailuresAreIgnored() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        // Id 6 keeps this test off the lock of the first test, which uses id 5.
        Reference<ProcessModell> target = new Reference<ProcessModell>("scn", "ProcessModell", 6);
        SynchronizedTimerJob lenient = new SynchronizedTimerJob(new FailingJob(), target);
        // The lock is free, so the wrapped job runs, and its own TechnicalException reaches the
        // caller with its message unchanged.
        TechnicalException error = assertThrows(TechnicalException.class, lenient::execute);
        assertEquals("job failed", error.getMessage());
    }
}
