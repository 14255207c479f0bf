package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * This interface can be used by users, who wants add a workitem for executing on another node
 *
 */
public interface ClusteredQueueClient extends ExtendedWorkQueueClient {

	/**
	 * Add a workItem to an given other node for processing.
	 * 
	 * @param workItem
	 *            the operation which should be queued
	 * @param recipient
	 *            the operation requestor
	 * @param nodeName
	 *            the processing node name
	 */
	public String addWorkItemForNode(WorkItem workItem, QName recipient, String nodeName) throws EpiBaseException;
}
