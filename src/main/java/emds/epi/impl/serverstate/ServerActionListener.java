package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * Listener told by the ServerStateManager about every life cycle action of the server.
 */
public interface ServerActionListener
{
    /**
     * Called for every action the server state manager processes.
     * 
     * @param serverAction the action (STARTUP, INSTALL, ACTIVATE_PROCESS_SCENARIO, ...)
     * @param details the details of the action (for example "ProcessScenarioName")
     * @param deploymentManager collects the protocol of the action
     * @throws EpiBaseException if the listener fails; the action fails with it
     */
    void notifyServerAction(String serverAction, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException;
}
