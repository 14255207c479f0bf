/*
 * Deployment life-cycle job that activates one scenario on a node. A repository such as
 * ScenarioLifeCycleJobRepositoryImpl stores it through getJobDetails. It rebuilds the job later
 * with the no-argument constructor, setJobIdentifier and intintializeByJobDetail, and only the
 * scenario and target node survive that round trip. While such a job exists, isDeploymentPossible
 * blocks new deployments of the same scenario.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.JobDetail;
import emds.epi.decl.server.deployment.LifeCycleJob;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.impl.baseservice.BaseNodeData;

import java.util.List;

/**
 * Life Cycle job class that activates a scenario.
 */
public class LifeCycleJobActivateScenario implements LifeCycleJob {

    /**
     * Scenario id as a plain string, turned into a ScenarioIdentifier only when the job runs.
     */
    private String scenarioIdentifier;

    /**
     * Assigned by the repository after storing or loading, so it stays null for a freshly built
     * job.
     */
    private String jobIdentifier;

    /**
     * Set to the creating node by default, or restored from stored job details.
     */
    private String targetNode;

    /**
     * Default constructor needed for reflective instantiation.
     */
    public LifeCycleJobActivateScenario() {
    }

    /**
     * Creates a job for the given scenario on the current node.
     */
    public LifeCycleJobActivateScenario(String scenarioIdentifier) {
        this.scenarioIdentifier = scenarioIdentifier;
        this.targetNode = BaseNodeData.getNodeId();
    }

    public boolean isPersistent() {
        // Always persistent, so this job is meant for the database-backed repository.
        return true;
    }

    public boolean executeJob() throws EpiBaseException {
        DeploymentService deploymentService = (DeploymentService) ServiceRegistry.getServiceInstance("DeploymentService",
                DeploymentServiceImpl.class);
        // The token is held for the whole activation and is released in the finally block, even
        // when activation throws.
        DeploymentToken token = deploymentService.aquireDeploymentToken();

        try {
            deploymentService.activateScenario(new ScenarioIdentifier(scenarioIdentifier), token);
            // Returns false after a successful activation; errors leave as EpiBaseException.
            return false;
        } finally {
            deploymentService.freeDeploymentToken(token);
        }
    }

    public String getTargetNode() {
        return targetNode;
    }

    public String getOwningScenario() {
        return scenarioIdentifier;
    }

    public String getJobIdentifier() {
        return jobIdentifier;
    }

    public void setJobIdentifier(String identifier) {
        this.jobIdentifier = identifier;
    }

    public JobDetail getJobDetails() {
        // Only scenario and target node are filled; the process model and extension columns stay
        // null and the snapshot is -1, so those columns get null and -1 when stored.
        return new JobDetail(getOwningScenario(), null, -1, null, null, targetNode);
    }

    /**
     * The job identifier is not part of JobDetail and has to be set separately with
     * setJobIdentifier.
     */
    public void intintializeByJobDetail(JobDetail settings) {
        this.scenarioIdentifier = settings.getScenario();
        this.targetNode = settings.getTargetNode();
    }

    public boolean isDeploymentPossible(String scenarioID, List<String> resultReasons) {
        // Only the owning scenario is blocked; a reason is appended to the caller's list and any
        // other scenario id passes.
        if (getOwningScenario().equals(scenarioID)) {
            resultReasons.add("Cleanup of scenario after last deployment operations is in progress");
            return false;
        }
        return true;
    }
}
