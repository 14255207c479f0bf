/*
 * Processes one round-robin share of a list: with executorCount 3 and executorID 1, it handles the
 * elements at indices 1, 4, 7 and so on. ParallelIteration.executionInParallel creates one task
 * per ID and starts all but ID 0 as threads. It runs ID 0 directly in the caller's thread and
 * collects each task's errors after joining it. Each element runs in its own runtime context,
 * committed on success and rolled back on any exception.
 */
package emds.util.process;

import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes every element whose index modulo executorCount equals executorID
 * @param <T>
 */
public class ParallelIterationTask<T> extends Thread {

    private List<T> baseCollection;

    private int executorID;

    private int executorCount;

    private ExecutorMethod<T> method;

    private List<T> errors = new ArrayList<T>();

    public ParallelIterationTask(List<T> baseCollection, int executorID, int executorCount, ExecutorMethod<T> method) {
        this.baseCollection = baseCollection;
        this.executorID = executorID;
        this.executorCount = executorCount;
        this.method = method;
    }

    public void run() {
        // The impersonation applies to the thread executing run, which for ID 0 is the caller's
        // own thread.
        SecurityContext.assignAndImpersonateServer();

        int size = baseCollection.size();
        for (int i = 0; i < size; i++) {
            if (i % executorCount == executorID) {
                // wantAbort is asked again before every element; once it returns true, each
                // remaining element of this share is recorded as an error without being executed.
                if (!method.wantAbort()) {
                    RuntimeContextHandle handle = RuntimeContext.createContext(false);
                    try {
                        method.execute(baseCollection.get(i), i);
                        handle.commit();
                    } catch (Exception e) {
                        LogHelper.logError("Failed to execute iteration method", e);
                        handle.rollback();
                        // The failing element is recorded, and iteration continues with the next
                        // element of this share.
                        errors.add(baseCollection.get(i));
                    } finally {
                        handle.close();
                    }
                } else {
                    errors.add(baseCollection.get(i));
                }
            }
        }
    }

    /**
     * @return the elements which failed or were skipped
     */
    public List<T> getErrors() {
        return errors;
    }
}
