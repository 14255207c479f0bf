package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Client of a work queue: adds work items that the queue engine processes later.
 */
public interface WorkQueueClient
{
    /**
     * Adds a work item to the queue.
     */
    void addWorkItem(WorkItem workItem) throws EpiBaseException;
}
