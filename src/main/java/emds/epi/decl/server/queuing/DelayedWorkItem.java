package emds.epi.decl.server.queuing;

import emds.util.Duration;

/**
 * A work item implements this interface to provide its own error delay settings.
 */
public interface DelayedWorkItem extends WorkItem {
	
	/**
	 * returns specific error delay, or null for using the default error delay
	 * @return
	 */
	public Duration getErrorDelay();
	
	/**
	 * returns specific max error delay, or null for using the default error delay
	 * @return
	 */
	public Duration getMaxErrorDelay();
	
	/**
	 * returns the number of previous executions
	 * @return
	 */
	public int getInvocations();


}
