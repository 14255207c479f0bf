package emds.epi.decl.server.queuing;

import java.io.Serializable;

/**
 * One page of the work items of a queue topic, with the total number of entries of the topic.
 */
public class QueueEntryResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    public QueueEntryResult()
    {
    }
}
