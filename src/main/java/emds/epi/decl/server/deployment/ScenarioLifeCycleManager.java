package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;
import java.util.Set;

/**
 * The scenario lifecycle manager implements all business logic
 * done related to scenario management in case of a 
 * scenario being actived, deactivated, deleted or restarted.
 *
 * <br><br>
 * 
 */
public interface ScenarioLifeCycleManager  {
	
	/**
	 * Mode to start scheduling becomes effective at commit
	 */
	public static final int ADD_JOBS_SCHEDULE_ON_COMMIT = 0;
	
	/**
	 * Mode to call less sensitive jobs in that way that they only appear
	 * on commit but not during bulk deployment
	 */
	public static final int ADD_JOBS_SCHEDULE_POSTPONED = 1;
	
	/**
	 * job executes directly on schedule
	 */
	public static final int ADD_JOBS_EXECUTE_DIRECT_ON_SCHEDULE = 2;
	
	/**
	 * Set the operating mode for job adding. This controls
	 * if all jobs are executed at call time or at the
	 * transaction commit
	 * @param operatingMode the mode to set
	 */
	public void setOperationMode(int operatingMode);
	
	/**
	 * Return to immediate execution mode to be used in case that an operation needs
	 * to be further processed outside a transaction
	 * @throws EpiBaseException if outstanding jobs need to be executed after the operation mode should change
	 */
	public void resetOperationMode() throws EpiBaseException;
	
	/**
	 * Check whether deployment or redeployment of a scenario makes sense.
	 * @param targetNode the node to check
	 * @param scenarioNames the names of the scenarios to check
	 * @return true iff deployment is possible in the current moment 
	 */
	public boolean isDeploymentPossible(String targetNode, List<String> scenarioNames);

	/**
	 * Register a new lifecycle job to be executed on a scenario deploy or undeploy.
	 * @param job the job to be executed
	 * @throws EpiBaseException if an error occurs
	 */
	public void registerLifeCycleJob(LifeCycleJob job) throws EpiBaseException; 

	
	
	/**
	 * Get the number of jobs pending for execution which must be handled by
	 * the current node.
	 * @return the number of pending jobs
	 */
	public int getPendingJobs();
	
	/**
	 * Request that the scheduling queue stored inside the database
	 * is reloaded.
	 */
	public void aquireReloadFromDatabase();
	
	/**
	 * Call-back method to release all jobs belonging to the given node
	 * @param targetNode the node to release
	 * @throws EpiBaseException if an exception occurs while the job is executed
	 */
	public void allowPostponedJobsToRun(String targetNode) throws EpiBaseException;
	
	/**
	 * Get a set with scenario ids waiting to be deployed. This list contains only
	 * scenarios who depends on the given node.
	 * @param targetNode the node to get the scenarios from
	 * @return a set with scenario names supposed to be deployed to the given node
	 * @throws EpiBaseException if a scenario can not be loaded
	 */
	public Set<String> getScenarioPendingOnNode(String targetNode) throws EpiBaseException;
}
