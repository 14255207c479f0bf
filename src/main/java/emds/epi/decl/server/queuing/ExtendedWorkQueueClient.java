package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

import javax.xml.namespace.QName;

/**
 * This interface is used for the internal queue access, you can use this instead of WorkQueueClient.
 */
public interface ExtendedWorkQueueClient extends WorkQueueClient {
	
	/**
	 * @return current WorkQueue endpoint
	 */
	public WorkQueueReader getQueueEndpoint();
	
	/**
	 * Add a workItem for crash recovery.
	 * @param invocationCommand the workItem
	 * @param targetAddress the delegate target address
	 * @return the inserted command
	 * @throws EpiBaseException 
	 */
	public WorkItem addWorkItemForCrashRecovery(WorkItem invocationCommand, QName targetAddress) throws EpiBaseException;

	/**
	 * Add a workItem for crash recovery.
	 * @param workItem 
	 * @return the inserted command
	 * @throws EpiBaseException 
	 */
	public WorkItem addWorkItemForCrashRecovery(WorkItem workItem) throws EpiBaseException;

	
}
