package emds.epi.impl.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.queuing.AbstractWorkItem;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.queuing.WorkItemHandler;
import emds.epi.decl.server.queuing.WorkQueueClient;
import emds.util.Duration;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * The queue engine service ("QueueEngine"). So far it keeps the paused topics with their paused receiver
 * groups (the runtime start pauses the topics of inactive scenarios); the work queues are not written yet.
 */
public class QueueEngineImpl implements QueueFactory, Service
{
    private static final Logger logger = Logger.getLogger("emds.runtime.queue");

    /** Paused receiver groups by topic. */
    private final Map<QName, Set<String>> pausedTopics = new ConcurrentHashMap<QName, Set<String>>();

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
    }

    @Override
    public void releaseService()
    {
        // After release no topic counts as paused.
        pausedTopics.clear();
    }

    @Override
    public void pauseTopic(QName topic, String group) throws EpiBaseException
    {
        // Creates the group set atomically, so concurrent pauses of different groups on one topic
        // are all kept. Pausing a group twice changes nothing.
        pausedTopics.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(group);
        logger.fine("topic " + topic + " paused for receiver group " + group);
    }

    /**
     * Returns true if the topic is paused for the receiver group, or for all groups.
     */
    public boolean isTopicPaused(QName topic, String group)
    {
        // A topic never paused yields the empty set and so counts as running for every group. A
        // pause for GROUP_ALL covers any group asked about.
        Set<String> groups = pausedTopics.getOrDefault(topic, Collections.<String>emptySet());
        return groups.contains(GROUP_ALL) || groups.contains(group);
    }

    private static UnsupportedOperationException notImplemented(String member)
    {
        return new UnsupportedOperationException("QueueEngine." + member + " is not implemented");
    }

    @Override
    public WorkQueueClient lookupQueue(String queueName) throws EpiBaseException
    {
        throw notImplemented("lookupQueue");
    }

    /**
     * The handler processing a work item on the current thread: none, as this engine runs no work queues yet
     * (so code outside the queues, e.g. the session hook, sees no active work item).
     */
    @Override
    public WorkItemHandler getActiveHandler()
    {
        return null;
    }

    @Override
    public int getPriority(Class<?> workItemClass)
    {
        throw notImplemented("getPriority");
    }

    /**
     * The delay grows with each failed execution: the work item's error delay times its executions so far,
     * never more than its maximum error delay (if it has one).
     */
    @Override
    public Duration computeErrorDelay(AbstractWorkItem workItem)
    {
        Duration errorDelay = workItem.getErrorDelay();
        // The delay counts at least one step, even before the first execution. Example: an error
        // delay of 30 s after 3 executions gives 90 000 ms, unless the maximum is lower.
        long millis = errorDelay.getMillis() * Math.max(1, workItem.getInvocations());
        Duration maxErrorDelay = workItem.getMaxErrorDelay();
        if (maxErrorDelay != null && millis > maxErrorDelay.getMillis())
        {
            return new Duration(maxErrorDelay);
        }
        // The result is back in the error delay's unit, truncated and held within an int. Example:
        // 90 000 ms in seconds is 90.
        return new Duration((int) Math.min(Integer.MAX_VALUE, millis / errorDelay.getUnit().toMillis(1)), errorDelay.getUnit());
    }
}
