package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.deployment.LifeCycleJob;

import java.util.List;

/**
 * The life cycle job repositoy which handles all data base interaction.
 * One Implementation handles persistent jobs, one does not.
 */
public interface ScenarioLifeCycleJobRepository {

	/**
	 * Changes postponed {@link LifeCycleJob}s to running.
	 */
	public void changePostPonedToRunning(String scenarioIdentifier) throws EpiBaseException;
	/**
     * Stores a deployment operation job.
     * @param job The new job.
     */
    public void storeDeploymentJob(LifeCycleJob job, boolean isPostponed) throws EpiBaseException;

    /**
     * Deletes a life cycle job.
     * @param jobIdentifier The identifier of the job to be deleted.
     */
    public void deleteLifeCycleJob(String jobIdentifier) throws EpiBaseException;

    /**
     * Checks if there are deployment operations to finish for the current node.
     * @param nodeIdentifier The identifier of the node currently running.
     * @return The list of available {@link LifeCycleJob} objects.
     * @throws EpiBaseException Indicates an error.
     */
    public List<LifeCycleJob> loadAvailableJob(String nodeIdentifier) throws EpiBaseException;

    /**
     * Checks if there are deployment operations to finish for the current node and possibly postponed ones.
     * @param nodeIdentifier The identifier of the node currently running.
     * @return The list of available {@link LifeCycleJob} objects.
     * @throws EpiBaseException Indicates an error.
     */
    public List<LifeCycleJob> loadAvailableAndPostPonedJob(String nodeIdentifier) throws EpiBaseException;
}
