package emds.epi.decl.server.queuing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the work items of a queue topic, with the total number of entries of the topic.
 */
public class QueueEntryResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<WorkItem> workItems = new ArrayList<WorkItem>();

    private long totalCount;

    public QueueEntryResult()
    {
    }

    public QueueEntryResult(List<WorkItem> workItems, long totalCount)
    {
        this.workItems = workItems;
        this.totalCount = totalCount;
    }

    public List<WorkItem> getWorkItems()
    {
        return workItems;
    }

    public void setWorkItems(List<WorkItem> workItems)
    {
        this.workItems = workItems;
    }

    public long getTotalCount()
    {
        return totalCount;
    }

    public void setTotalCount(long totalCount)
    {
        this.totalCount = totalCount;
    }
}
