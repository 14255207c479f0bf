package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.deployment.LifeCycleJob;

import java.util.List;

/**
 * Non persistent implementation of the repository.
 */
public class ScenarioLifeCycleJobRepositoryVolatileImpl implements ScenarioLifeCycleJobRepository {

	
	/**
	 * Nothing is stored, so there is no postponed flag to clear.
	 */
	public void changePostPonedToRunning(String scenarioIdentifier)
			throws EpiBaseException {
	}

	/*
     * (non-Javadoc)
     * @see emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#storeDeploymentJob(emds.epi.decl.server.deployment.LifeCycleJob, boolean)
     */
    public void storeDeploymentJob(LifeCycleJob job, boolean isPostponed) throws EpiBaseException {
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#deleteLifeCycleJob(java.lang.String)
     */
    public void deleteLifeCycleJob(String jobIdentifier) throws EpiBaseException {
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#loadAvailableJob(java.lang.String)
     */
    public List<LifeCycleJob> loadAvailableJob(String nodeIdentifier) throws EpiBaseException {
        // Returns null rather than an empty list, so callers must check for null before iterating.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see emds.epi.impl.serverstate.ScenarioLifeCycleJobRepository#loadAvailableAndPostPonedJob(java.lang.String)
     */
    public List<LifeCycleJob> loadAvailableAndPostPonedJob(String nodeIdentifier) throws EpiBaseException {
        // Returns null for the same reason as loadAvailableJob, whatever node is asked for.
        return null;
    }

}
