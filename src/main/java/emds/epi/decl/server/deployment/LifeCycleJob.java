package emds.epi.decl.server.deployment;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * A job being used during
 * scenario lifecycle management
 * <br><br>
 */
public interface LifeCycleJob  {
	
	/**
	 * @return the targetNode
	 */
	public String getTargetNode();
	
	/**
	 * @return the jobIdentifier
	 */
	public String getJobIdentifier();
	
	/**
	 * @param jobIdentifier the jobIdentifier to set
	 */
	public void setJobIdentifier(String jobIdentifier);
	

	/**
	 * Returns true, if this job should be stored
	 * persistently into the database
	 * @return true in order to store this job persistent into the database
	 */
	public boolean isPersistent();
	
	/**
	 * Execute the job on the server
	 * @return true if the job must be suspended at this point
	 * @throws EpiBaseException if an exception occurs while the job is executed
	 */
	public boolean executeJob() throws EpiBaseException;
		
	/**
	 * Get a transfer object with the information about the scenario, the model
	 * and what snapshot number must be used to
	 * work on with this job.
	 * @return the details about the scenario, the model and the snapshot to load by this
	 * job.
	 */
	public JobDetail getJobDetails();
	
	/**
	 * Initialize this job with the given job details
	 * @param details the details to initialize
	 */
	public void intintializeByJobDetail(JobDetail details);
	
	/**
	 * Check if the given scenario can be deployed to the given node
	 * @param targetNode the node to check
	 * @param scenarioNames the list with the scenario names id to check
	 * @return true if the deployment is possible. False otherwise
	 */
	public boolean isDeploymentPossible(String targetNode, List<String> scenarioNames);
}
