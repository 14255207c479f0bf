/*
 * Starts the server runtime on its own thread while impersonating the server security identity. It
 * looks up the ServerLifecycle service and calls startServer. When the service is missing or
 * startup fails with EpiBaseException, it only logs, so the thread always ends quietly.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ServerLifecycle;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that starts the runtime.
 */
public class RuntimeStartThread extends Thread {

    private static Logger logger = Logger.getLogger("emds.runtime");

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Startup runs under the server identity, which must be released again before the thread
        // ends.
        SecurityContext.assignAndImpersonateServer();

        logger.info("Starting orchestra runtime");

        ServerLifecycle serverState = (ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle",
                ServerLifecycle.class);

        try {
            if (serverState != null) {
                // No argument is passed to startServer.
                serverState.startServer(null);
                logger.info("Started orchestra runtime");
            } else {
                logger.log(Level.SEVERE,
                        "Failed to start orchestra runtime. There is no service of type ServerState configured");
            }
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "Failed to start orchestra runtime", e);
        }

        // Runs after both the success path and a logged EpiBaseException.
        SecurityContext.freeSecurityContext();
    }

}
