/*
 * Gives every ManagedService lifecycle callback an empty body, so a subclass overrides only the
 * steps it needs while the others do nothing and throw nothing. The class is abstract, so a
 * concrete service must still extend it.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

/**
 * The base class for a managed service.
 */
public abstract class ManagedServiceBase implements ManagedService {

	@Override
	public void activateScenario(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void deActivateScenario(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void install(DeploymentManager deploymentManager) throws EpiBaseException {
	}

	/**
	 * In the documented startup order this runs for each deployed scenario, before
	 * activateScenario for that scenario.
	 */
	@Override
	public void install(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void onDeploy(final ProcessScenario scenario, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}

	@Override
	public void onReDeploy(final ProcessScenario scenario, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}

	@Override
	public void onUnDeploy(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void startup(DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void unInstall(String scenario, DeploymentManager deploymentManager) throws EpiBaseException {
	}

	/**
	 * Any command, with or without details, is ignored unless a subclass overrides this.
	 */
	@Override
	public void onExtendedCommand(String command, Map<String, Object> details, DeploymentManager deploymentManager)
			throws EpiBaseException {
	}

	/**
	 * Runs first in every startup sequence, before startup; overriding it is where container-wide
	 * resources get set up.
	 */
	@Override
	public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException {
	}

	@Override
	public void shutdownContainer(DeploymentManager deploymentManager) throws EpiBaseException {
	}
}
