package emds.epi.decl.server.deployment;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;
import emds.epi.decl.server.deployment.data.ScenarioHistoryData;
import emds.epi.decl.server.deployment.data.ScenarioImageData;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.webservice.factory.ExportServiceMethod;

import java.io.InputStream;
import java.util.List;

/**
 * Deploymentservice interface:
 * manages the (un-)deploy, controls the write lock for 
 * storing buildTimeData into the repository, and
 * controls activating, suspending and deactivating of scenarios
 *
 * 
 */
public interface DeploymentService extends Service {
	
	/** Service name */
	public static final String NAME = "DeploymentService";
	
	/** authentication tokens for the deployment service */
	public static final String ROLE_DEPLOY = "deploy";
	
	/** authentication tokens for the deployment service */
	public static final String ROLE_UNDEPLOY = "undeploy";
	
	/** authentication tokens for the deployment service */
	public static final String ROLE_REDEPLOY = "redeploy";

	/** authentication tokens for the deployment service */
	public static final String ROLE_ACTIVATE = "Scenario.Activate";
	
	/** authentication tokens for the deployment service */
	public static final String ROLE_DEACTIVATE = "Scenario.Deactivate";

	/** authentication tokens for the deployment service */
	public static final String ROLE_LISTSCENARIO = "list";

	/**
	 * authentication tokens for the deployment service
	 */
	public static final String ROLE_SUSPEND_RESUME = "Scenario.SuspendResume";
	
	/**
	 * No deployment operation running.
	 */
	public static final String OPERATION_NONE = null;
	
	/**
	 * Name of a deployment operation. The deployment operation replaces or restores an existing
	 * process scenario at the server based on the information of models (that have been checked out
	 * from and versioning repository before and has been stored in a zip-file on the client side).
	 * The operation contains the following steps: <br><br>
	 * 1. Compile the new models to binary models <br>
	 * 2. store the compiled models inside server internal database <br>
	 * 3. restore the models from the database <br>
	 * 4. replace an existing scenario or activate a new scenario based on the models <br><br>  
	 */	
	public static final String OPERATION_DEPLOY = "OPERATION_DEPLOY";
	
	/**
	 * Name of a deployment operation. The undeployment operation removes an model from both the current server
	 * running processes and from the transient storage at runtime (in practice: it is a physically delete operation).
	 * The operation contains the following steps: <br>
	 * 1. delete models from database <br>
	 * 2. block scenario, remove listeners, abort process instances, delete models from memory <br>
	 */
	public static final String OPERATION_UNDEPLOY = "OPERATION_UNDEPLOY";

	/**
	 * Name of a deployment operation. The redeployment is a special case of the {@link DeploymentService#OPERATION_DEPLOY}
	 * operation, where the
	 * state of the existing scenario is restored and only the configuration data of the activators is extracted and replaced.
	 * The procedure consists of the following steps: <br>
	 * 1. stores the configuration data of all activators of the existing scenario <br><br>
	 * others are similar to {@link DeploymentService#OPERATION_DEPLOY}
	 */
	public static final String OPERATION_REPLOY = "OPERATION_REPLOY";

    /**
     * Name of a deployment operation. Activation the deployed scenario by starting the
     * instance capturing activators.
     */
	public static final String OPERATION_ACTIVATE = "OPERATION_ACTIVATE";

    /**
     * Operation is used to change the resource management groups of a
     * scenario.
     */
    public static final String OPERATION_CHANGE_GROUPS = "OPERATION_CHANGE_GROUPS";

    /**
     * Name of a deployment operation. Deactivation of the scenario stops the running
     * instance capturing activators.
     */
	public static final String OPERATION_DACTIVATE = "OPERATION_DACTIVATE";
	
	/**
	 * Value of getCurrentOperation while scenarios are being suspended. Like the other operation
	 * names, the string equals the constant's own name. OPERATION_NONE is null, so compare a
	 * current operation by calling equals on one of these constants, never on the returned value.
	 */
	public static final String OPERATION_SUSPEND = "OPERATION_SUSPEND";
	
	/**
	 * Value of getCurrentOperation while scenarios are being resumed. Same naming rule and null
	 * handling as OPERATION_SUSPEND.
	 */
	public static final String OPERATION_RESUME = "OPERATION_RESUME";

	/**
	 * Configuration parameter to be used for deployment purposes. Defines the configuration
	 * parameter for the image to deploy. The deployment operation needs this parameter to be set.
	 * The value is expected to be type {@link InputStream} and must be "strippedDownScenario.zip" stream.
	 */
	public static final String PARAMETER_SCENARNIO_IMAGE = "SCENARIO.IMAGE";

	/**
	 * Configuration paramter to be used for deployment puproses. Defines the configuration
	 * parameter for the deployment comment, used as part of the change text in the system console.
	 * The value will be transformed in a call to {@link java.lang.Object#toString()} if the
	 * value is not already of type {@link String}
	 */
	public static final String PARAMETER_DEPLOY_COMMENT = "DEPLOY.COMMENT";

    /**
     * Configuration parameter for the scenario groups of a deployment.
     */
	public static final String PARAMETER_DEPLOY_GROUPS = "DEPLOY.GROUPS";
	
	/** State constant: all scenarios stopped */
	public static final int SATE_ALL_STOPPED = 0;
	
	/** State constant: all scenarios running */
	public static final int SATE_ALL_RUNNING = 1;
	
	/** State constant: some scenarios running, some stopped */
	public static final int SATE_MIXED_STATE = 2;

	/**
	 * Mode constant used to {@link #suspendAllScenarios(DeploymentToken, int)}
	 * {@link #suspendScenario(ScenarioIdentifier, int)}
	 * {@link #resumeAllScenarios(DeploymentToken, int)}
	 * {@link #resumeScenario(ScenarioIdentifier, int)}
	 * to define to suspend or resume routing of events through
	 * the channel manager.
	 */
	public static final int MODE_CHANNELS = 1;
	
	/**
	 * Mode constant used to {@link #suspendAllScenarios(DeploymentToken, int)}
	 * {@link #suspendScenario(ScenarioIdentifier, int)}
	 * {@link #resumeAllScenarios(DeploymentToken, int)}
	 * {@link #resumeScenario(ScenarioIdentifier, int)}
	 * to define to suspend or resume routing of signals
	 * through the signal manager.
	 */
	public static final int MODE_SIGNALS = 2;
	
	/**
	 * Mode constant used to {@link #suspendAllScenarios(DeploymentToken, int)}
	 * {@link #suspendScenario(ScenarioIdentifier, int)}
	 * {@link #resumeAllScenarios(DeploymentToken, int)}
	 * {@link #resumeScenario(ScenarioIdentifier, int)}
	 * to define to suspend or resume the timer events
	 * of a specific scenario.
	 */
	public static final int MODE_TIMERS = 4;
	
	/**
	 * The mode constants are 1, 2, 4 and 8, so each takes its own bit. A combined mode such as
	 * MODE_CHANNELS | MODE_TIMERS = 5 can still be split into its parts. A new mode must take the
	 * next free bit, 16, or it would overlap an existing one.
	 */
	public static final int MODE_PERSISTENT_SUBSCRIPTION = 8;
	
	/** A scenario without an error inside is marked with a 0  inside the database  */
	public static final int SCENARIO_STATE_NO_ERROR = 0;
	
	/**
	 * Marker for a scenario to mark that the deployment is activated but that the activation of this
	 * deployment failed at the startup of the application.
	 * The startup of this scenario was not possible
	 * but the deployment of this scenario is successful.
	 */
	public static final int SCENARIO_ACTIVATED_WITH_ERROR_ON_STARTUP = 1;

    /** maximum data length for directory names. The names of the directory
     * where a string is stored can not be greater. */
    public static final int DATA_MAX_LENGTH = 255;

    /**
	 * Get a list of all deployed scenarios
	 * @return the list of all available deployed scenarios
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "")
	List<ScenarioInfoData> getAllDeployedScenarios() throws EpiBaseException;

	/**
	 * Get the processhistory for the scenario with the given identifier.
	 * @param scenarioIdentifier the identifier of this scenario
	 * @return the list of all scenario history data 
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarioIdentifier")
	List<ScenarioHistoryData> getScenarioHistory(ScenarioIdentifier scenarioIdentifier) throws EpiBaseException;
	
	/**
	 * Get a list of all deployed scenarios. If a userID is passes, the list will be filtered for this user.
	 * @param userID the user to filter this list
	 * @return the list of all available deployed scenarios
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "userID")
	List<ScenarioInfoData> getDeployedScenarios(String userID) throws EpiBaseException;
	
	/**
	 * Activate one or more deployed scenarios
	 * @param scenarios the list of scenarios to be activated
	 * @param token the token to deliver the information about the current access to this object 
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarios,token")
	void activateSelectedScenarios(List<ScenarioInfoData> scenarios, DeploymentToken token) throws EpiBaseException;
	
	/**
	 * Activate a deployed scenario
	 * @param scenarioID the scenario id
	 * @param token the token to deliver the information about the current access to this object 
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarioID,token")
	void activateScenario(ScenarioIdentifier scenarioID, DeploymentToken token) throws EpiBaseException;
	
	/**
	 * Deactivate one or more deployed scenarios
	 * @param scenarios the list of scenarios to be deactivated
	 * @param token the token to deliver the information about the current access to this object 
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarios,token")
	void deActivateSelectedScenarios(List<ScenarioInfoData> scenarios, DeploymentToken token) throws EpiBaseException;
	
	/**
	 * Deactivate one deployed scenario
	 * @param scenarioID the scenario to be deactivated
	 * @param token the token to deliver the information about the current access to this object 
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarioID,token")
	void deActivateScenario(ScenarioIdentifier scenarioID, DeploymentToken token) throws EpiBaseException;
	
	/**
	 * Stops activator execution by suppressing the event routing of the channel manager.
	 * 
	 * For details see also {@link DeploymentService#MODE_CHANNELS}, {@link DeploymentService#MODE_SIGNALS}.
	 * 
	 * 
	 * @param token the deployment token
	 * @param mode the suspend mode
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "token,mode")
	void suspendAllScenarios(DeploymentToken token, int mode) throws EpiBaseException;
	
	/**
	 * Stops a single scenario from routing events to the process models.
	 * For details see also {@link DeploymentService#MODE_CHANNELS}, {@link DeploymentService#MODE_SIGNALS}.
	 * @param scenarioID the scenario to suspend
	 * @param mode the suspend mode
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarioID,mode")
	void suspendScenario(ScenarioIdentifier scenarioID, int mode) throws EpiBaseException;
	
	/**
	 * This marks the scenarios as resumed for the runtime.
	 * For details see also {@link DeploymentService#MODE_CHANNELS}, {@link DeploymentService#MODE_SIGNALS}.
	 * @param token the deployment token
	 * @param mode the suspend mode
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "token,mode")
	void resumeAllScenarios(DeploymentToken token, int mode) throws EpiBaseException;
	
	/**
	 * Resume a single scenario
	 * For details see also {@link DeploymentService#MODE_CHANNELS}, {@link DeploymentService#MODE_SIGNALS}.
	 * @param scenarioID the scenario to resume
	 * @param mode the suspend mode
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "scenarioID,mode")
	void resumeScenario(ScenarioIdentifier scenarioID, int mode) throws EpiBaseException;
	
	/**
	 * Get the current running operation.
	 * @return the current running operation
	 * 
	 * @see <ul>
	 * <li>{@link DeploymentService#OPERATION_NONE}</li>
	 * <li>{@link DeploymentService#OPERATION_DEPLOY}</li>
	 * <li>{@link DeploymentService#OPERATION_UNDEPLOY}</li>
	 * <li>{@link DeploymentService#OPERATION_REPLOY}</li>
	 * <li>{@link DeploymentService#OPERATION_ACTIVATE}</li>
	 * <li>{@link DeploymentService#OPERATION_DACTIVATE}</li>
	 * <li>{@link DeploymentService#OPERATION_SUSPEND}</li>
	 * <li>{@link DeploymentService#OPERATION_RESUME}</li>
	 * </ul>
	 * @throws EpiBaseException if an internal exception occurred
	 */
	public String getCurrentOperation() throws EpiBaseException,RuntimeException;
	
	/**
	 * Aquire a deployment token.
	 * A deployment token is a scarce ressources for one of the deployment operations ({@link DeploymentService#OPERATION_DEPLOY},
	 * {@link DeploymentService#OPERATION_UNDEPLOY} or {@link DeploymentService#OPERATION_REPLOY}).
	 * @return the token or <code>null</code> if no token could be aquired. In this case another deployment
	 * operation is already running.
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "")
	DeploymentToken aquireDeploymentToken() throws EpiBaseException;
	
	/**
	 * Free the token after the deployment operation completes.
	 * After the release of the token an other deployment operation might be startet.
	 * @param token the token
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "token")
	void freeDeploymentToken(DeploymentToken token) throws EpiBaseException;

	/**
	 * Get the current deployment information.
	 * @return the list with {@link DeploymentInfo} objects to the current scenario
	 * @param token the token to deliver the information about the current access to this object 
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "token")
	List<DeploymentInfo> getDeploymentInfo(DeploymentToken token) throws EpiBaseException;

	/**
	 * Call back to deploy a new scenario on the server.
	 * 
	 * @param token the token to deliver the information about the current access to this object 
	 * @param stripdownScenario basescenario zip-file of the client
	 * @param deploymentComment the comment for this deployment operation.
	 *         This parameter can be <code>null</code>.
	 * @param scenarioGroups the list with groups for this scenario (call {@link #getScenarioGroups()}
	 *         to get a list of possible values
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "token,serializedScenario,comment,groups")
	void deployScenarioCallback(DeploymentToken token, InputStream stripdownScenario, String deploymentComment, List<ScenarioGroupData> scenarioGroups) throws EpiBaseException;

	/**
	 * This call-back replaces an existing scenario with a SCENARIO_IMAGE (basescenario zip-file). 
	 * This is handy to replace running scenarios in the productive part of the server. 
	 * See also {@link #deployScenarioCallback(DeploymentToken, InputStream, String, List)}.
	 * @param token the token to deliver the information about the current access to this object 
	 * @param stripdownScenario basescenario zip-file of the client
	 * @param deploymentComment the comment for this deployment operation
	 * @throws EpiBaseException if an internal exception occurred
	 */
	
	@ExportServiceMethod(parameterNames = "token,serializedScenario,comment")
	void reDeployScenarioCallback(DeploymentToken token, InputStream stripdownScenario, String deploymentComment) throws EpiBaseException;
	
	/**
	 * The call-back for the un-deployment operation, If a named scenario exists,
	 * it will be stopped and removed from the server.
	 * @param token the token to deliver the information about the current access to this object 
	 * @param uniqueScenarioID the scenario id of the scenario to be undeployed
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "token,uniqueScenarioID")
	void unDeployScenarioCallback(DeploymentToken token, ScenarioIdentifier uniqueScenarioID) throws EpiBaseException;

	/**
	 * Get information about the deployment status of a scenario
	 * @param scenarioID passed to retrieve status information
	 * @return status of the scenario {@link ScenarioInfoData}
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "scenarioID")
	ScenarioInfoData getScenarioInfo(ScenarioIdentifier scenarioID) throws EpiBaseException;
	
	/**
	 * Get a basescenario (zip-file).
	 * The basescenario can or cannot include the attached documentation
	 * @param scenarioID the scenario id of the scenario file
	 * @param versionTag the version tag of the wanted scenario
	 * @param includeDocumentation iff the documentation should be included
	 * @return the basescenario (zip-file) required for the scenario
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "scenarioID,versionTag,attachDocumentation")
	ScenarioImageData getScenarioFile(ScenarioIdentifier scenarioID, String versionTag, boolean includeDocumentation)
			throws EpiBaseException;
	
	/**
	 * Returns a list with all available scenario groups. This list contains all groups which can
	 * be assigned to which scenario groups
	 * @return the list with the scenario groups stored to the server
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "")
	List<ScenarioGroupData> getScenarioGroups() throws EpiBaseException;
	
	/**
	 * Store the new scenario group name
	 * @param value the new scenario group name
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "value")
	void storeGroupName(String value) throws EpiBaseException;
	
	/**
	 * Delete a scenario group name.
	 * @param id the id of the scenario group
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "id")
	void deleteGroupId(int id) throws EpiBaseException;
	
	/**
	 * Change the relation between the scenario with the given unique name and the
	 * given scenario groups
	 * @param uniqueIdent the scenario name to change the relation
	 * @param selectedGroups change the relations to these groups
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "uniqueIdent, selectedGroups")
	void storeScenarioGroups(String uniqueIdent, List<ScenarioGroupData> selectedGroups) throws EpiBaseException;
	
	/**
	 * Update the name of one scenario group
	 * @param id the id of the scenario group to update
	 * @param newName the new scenario group name
	 * @throws EpiBaseException if an internal exception occurred
	 */
	@ExportServiceMethod(parameterNames = "id, newName")
	public void updateGroupName(int id, String newName) throws EpiBaseException;

	/**
	 * Get the scenario lifecycle manager to control the lifecycle actions of scenario running
	 * at the deployment service
	 * @return the scenario lifecycle manager  
	 */
	public ScenarioLifeCycleManager getScenarioLifeCycleManager();
}
