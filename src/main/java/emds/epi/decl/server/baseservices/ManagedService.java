package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * A ManagedService is a lifecycle instance managed by the provider.<br>
 */
public interface ManagedService {

	//*****************************************************************************************
	// Lifecycle actions for server
	//*****************************************************************************************

	/**
	 * Startup container.<br>
	 * Startup for the provider. The provider may set resources up to support managing
	 * the node.<br>
	 * The follwing calls are executed by the server:<br>
	 * <ul>
	 * <li>on clean server environments (no scenario deployed)
	 * <ul>
	 * <li>{@link #startupContainer(DeploymentManager)}
	 * <li>{@link #startup(DeploymentManager)}
	 * </ul>
	 * <li>if one or more scenarios are available:<br>
	 * <ul>
	 * <li>{@link #startupContainer(DeploymentManager)}{@link #startup(DeploymentManager)}<br>
	 * <li>{@link #install(DeploymentManager)} {@link #onDeploy(ProcessScenario, DeploymentManager)} <br>
	 * <li>{@link #install(String, DeploymentManager)} {@link #activateScenario(String, DeploymentManager)} <strong>for every deployed scenario</strong>.<br>
	 * </ul>
	 * </ul>
	 * 
	 * @throws EpiBaseException If the service cannot be started up.
	 */
	void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Shutdown container.<br>
	 * The provider should take steps for restoring any resources that were laid out before.<br>
	 * 
	 * @throws EpiBaseException If the service was not started up before.
	 */
	void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Startup. Initialize the runtime bound data.
	 * 
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void startup(DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Shutdown. Remove the dtat for the runtime.
	 * 
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void shutdown(DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Initialize the service for runtime usage. Eg. install configuration data
	 * 
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void install(DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Procedure executed first on the installationprocedure on a process scenario. 
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void onDeploy(final ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Procedure executed on a re-deployment on a process scenario.
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void onReDeploy(final ProcessScenario scenario, DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Procedure executed if a deployment is removed.
	 * @param scenarioName
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void onUnDeploy(String scenarioName, DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Procedure installing a services given a proccess scenario. The service should be configured for 
	 * usage on the deployed process scenario.
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void install(String scenario, DeploymentManager deploymentManager) throws EpiBaseException;
	
	/**
	 * Procedure removing the service from the supplied scenario. The server should not update
	 * any deployment specific informations anymore.
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void unInstall(String scenario, DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Procedure called after the server has activated a scenario.
	 * 
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void activateScenario(String scenario, DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Procedure called before the server deactivates a scenario.
	 * @param scenario
	 * @param deploymentManager
	 * @throws EpiBaseException
	 */
	void deActivateScenario(String scenario, DeploymentManager deploymentManager) throws EpiBaseException;

	/**
	 * Allows to register custom commands for the runtime service.<br>
	 * Extended operations are identified by the command name and a map of detail information.<br>
	 * All type are considered method agnostic, the runtime service should determine the proper operation. 
	 * 
	 * @param command The command
	 * @param details The details, may be null
	 * @param deploymentManager The deployment manager
	 * 
	 * @throws EpiBaseException
	 */
	void onExtendedCommand(String command, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException;

}
