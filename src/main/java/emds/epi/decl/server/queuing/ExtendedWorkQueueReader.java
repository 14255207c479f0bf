package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * @see emds.epi.decl.server.queuing.WorkQueueReader
 */
public interface ExtendedWorkQueueReader extends WorkQueueReader {
	/**
	 * get the queue size for the given topic
	 * 
	 * @param topic
	 * @return
	 */
	public long getQueueSize(QName topic) throws EpiBaseException;

	/**
	 * get the workItems for the given topic
	 */
	public QueueEntryResult getWorkItems(QName topic, int startIndex, int maxItems, LazyDataFilter filter)
			throws EpiBaseException;

	/**
	 * removes the workItem from the queue, before the workItem is handled
	 * @param identifier the queue identifier
	 * @throws EpiBaseException
	 */
	public void removeWorkItem(String identifier, QName topic) throws EpiBaseException;

	/**
	 * Get the target node for the workitem
	 * @param identifier the queue identifier
	 * @return
	 * @throws EpiBaseException
	 */
	public String getTargetNodeForWorkItem(String identifier) throws EpiBaseException;
	
	/**
	 * Get the delayed workitems from the queue
	 * @param workItems the list receiving the workitems
	 * @param maximum the maximum number of workitems
	 * @throws EpiBaseException
	 */
	public void readDelayedWorkItems(List<WorkItem> workItems, int maximum) throws EpiBaseException;

	/**
	 * Removes the workItem from the queue and requeue
	 * 
	 * @throws EpiBaseException
	 */
	void reQueueWorkItem(WorkItem workItem) throws EpiBaseException;
	
}
