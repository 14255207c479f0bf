package emds.epi.decl.server.queuing;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates CommitDecisionHandler instances for three points in a work item's life: before it is
 * dequeued, before its activity runs, and before it is enqueued.
 */
public interface CommitDecisionFactory {
	/**
	 * will be performed before the workItem will be dequeued during processing
	 * 
	 * @param workItem
	 * @return
	 */
	public CommitDecisionHandler createHandlerForWorkItem(final WorkItem workItem);

	/**
	 * will be performed before the activity will be performed inside the workitem 
	 * on successful complete call completeItem()
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	public CommitDecisionHandler createStandardHandler() throws EpiBaseException;

	/**
	 * will be performed before the workItem will be enqueued
	 * on successful complete call completeItem()
	 * 
	 * @param workItem
	 * @return
	 * @throws EpiBaseException
	 */
	public CommitDecisionHandler createHandlerForCreatedWorkItem(WorkItem workItem) throws EpiBaseException;

}
