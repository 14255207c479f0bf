package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

/**
 * Passes the server's life cycle actions on to one service of the registry.
 */
public interface ServiceEventAdapter
{
    /**
     * @param serviceName the name of the service the actions go to
     */
    void initialize(String serviceName);

    /**
     * Passes an action on to the service.
     * 
     * @param serverAction the action (STARTUP, INSTALL, ACTIVATE_PROCESS_SCENARIO, ...)
     * @param details the details of the action
     * @param deploymentManager collects the protocol of the action
     * @throws EpiBaseException if the service fails
     */
    void notifyServerAction(String serverAction, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException;
}
