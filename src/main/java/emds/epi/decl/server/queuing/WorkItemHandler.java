package emds.epi.decl.server.queuing;

/**
 * The handler that processes work items of the queue engine on the current thread.
 */
public interface WorkItemHandler
{
    /**
     * Returns the work item being processed, or null.
     */
    WorkItem getCurrentWorkItem();
}
