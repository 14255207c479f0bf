/*
 * Wraps a locally created service of type T. loadConfiguration builds it through the subclass's
 * createLocalService and configures it. If the result is also a ManagedService, it becomes the
 * delegate for every lifecycle and deployment callback. Each of those callbacks forwards only when
 * that delegate exists and otherwise does nothing, so a plain Service works but ignores deployment
 * events. releaseService and getLocalService go straight to the local service, so
 * loadConfiguration must run before them.
 */
package emds.epi.decl.server.cluster;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.impl.serverstate.DeploymentManager;

import java.util.Map;

public abstract class ManagedClusterService<T extends Service> implements ManagedService, LocalClusterService<T> {

    /**
     * Null until loadConfiguration finds that the local service also implements ManagedService.
     * Every callback below checks for null before forwarding.
     */
    private ManagedService innerManageService;
    /**
     * Null before loadConfiguration. Until then, getLocalService returns null and releaseService
     * throws a NullPointerException.
     */
    private T localService;

    public ManagedClusterService() {
        super();
    }

    /**
     * Called once on each loadConfiguration; every call replaces the held local service with a new
     * instance.
     */
    protected abstract T createLocalService();

    @Override
    public void startupContainer(final DeploymentManager deploymentManager) throws EpiBaseException {
        // The null check turns the callback into a no-op for local services without a lifecycle,
        // instead of throwing.
        if (innerManageService != null) {
            innerManageService.startupContainer(deploymentManager);
        }
    }

    @Override
    public void shutdownContainer(final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.shutdownContainer(deploymentManager);
        }
    }

    @Override
    public void startup(final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.startup(deploymentManager);
        }
    }

    @Override
    public void shutdown(final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.shutdown(deploymentManager);
        }
    }

    @Override
    public void install(final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            // delegates to install of the inner service
            innerManageService.install(deploymentManager);
        }
    }

    @Override
    public void onDeploy(final ProcessScenario scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.onDeploy(scenario, deploymentManager);
        }
    }

    @Override
    public void onReDeploy(final ProcessScenario scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.onReDeploy(scenario, deploymentManager);
        }
    }

    @Override
    public void onUnDeploy(final String scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.onUnDeploy(scenario, deploymentManager);
        }
    }

    /**
     * Overload keyed by scenario name rather than the no-argument install above; both forward to
     * the same delegate.
     */
    @Override
    public void install(final String scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.install(scenario, deploymentManager);
        }
    }

    @Override
    public void unInstall(final String scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.unInstall(scenario, deploymentManager);
        }
    }

    @Override
    public void activateScenario(final String scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.activateScenario(scenario, deploymentManager);
        }
    }

    @Override
    public void deActivateScenario(final String scenario, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.deActivateScenario(scenario, deploymentManager);
        }
    }

    @Override
    public void onExtendedCommand(final String action, final Map<String, Object> details, final DeploymentManager deploymentManager) throws EpiBaseException {
        if (innerManageService != null) {
            innerManageService.onExtendedCommand(action, details, deploymentManager);
        }
    }

    @Override
    public void releaseService() {
        // There is no null guard, unlike the lifecycle callbacks, so this depends on
        // loadConfiguration having run.
        this.getLocalService().releaseService();
    }

    @Override
    public void loadConfiguration(final ConfigurationElement configurationElement) throws Exception {
        localService = createLocalService();
        // Configuration runs before the delegate is chosen. If it throws, localService already
        // points at the new, unconfigured instance, and innerManageService keeps its earlier
        // value.
        localService.loadConfiguration(configurationElement);
        // Only a local service that is also a ManagedService receives the deployment callbacks;
        // otherwise innerManageService is left unchanged.
        if (localService instanceof ManagedService) {
            innerManageService = (ManagedService) localService;
        }
    }

    @Override
    public T getLocalService() {
        return localService;
    }

}
