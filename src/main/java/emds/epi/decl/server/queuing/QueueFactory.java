package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

import javax.xml.namespace.QName;

/**
 * The queue engine service ("QueueEngine"): gives the work queues, the priorities and retry
 * delays of work items, and pauses topics.
 */
public interface QueueFactory
{
    /** Group name that selects all receiver groups of a topic. */
    String GROUP_ALL = "*";

    /**
     * Returns the queue of the given name; null selects the default queue.
     */
    WorkQueueClient lookupQueue(String queueName) throws EpiBaseException;

    /**
     * Returns the handler processing work items on the current thread, or null.
     */
    WorkItemHandler getActiveHandler();

    /**
     * Returns the priority configured for the given work item class.
     */
    int getPriority(Class<?> workItemClass);

    /**
     * Returns the delay before a failed work item is executed again.
     */
    Duration computeErrorDelay(AbstractWorkItem workItem);

    /**
     * Pauses the processing of a topic for the given receiver group ({@link #GROUP_ALL} for all).
     */
    void pauseTopic(QName topic, String group) throws EpiBaseException;
}
