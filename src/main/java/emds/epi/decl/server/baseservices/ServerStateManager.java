package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.serverstate.ServerActionListener;

import java.util.Map;

/**
 * Distributes the server's life cycle actions (CONTAINER.STARTUP, STARTUP, DEPLOY, INSTALL,
 * ACTIVATE_PROCESS_SCENARIO, ..., SHUTDOWN, CONTAINER.SHUTDOWN) to the managed services and to the
 * general state listeners.
 */
public interface ServerStateManager extends Service
{
    /**
     * Sends an action to every managed service and every general state listener.
     * 
     * @param action the action name
     * @param details the details of the action (for example "ProcessScenarioName")
     * @param deploymentManager collects the protocol of the action
     * @throws EpiBaseException if a receiver fails; the remaining receivers are not called
     */
    void process(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException;

    /**
     * Registers a listener that is told about every action after the managed services.
     * 
     * @param listener the listener
     */
    void registerGeneralStateListener(ServerActionListener listener);
}
