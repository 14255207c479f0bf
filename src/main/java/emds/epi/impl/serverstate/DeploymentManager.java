package emds.epi.impl.serverstate;

import emds.epi.decl.server.deployment.data.DeploymentInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Protocol and parameters of one life cycle operation (deployment, activation, startup, ...): the
 * services add entries to the protocol and read the parameters of the operation. Thread safe, since
 * the protocol is read while the operation runs.
 */
public class DeploymentManager
{
    private static final Logger logger = Logger.getLogger("emds.runtime.deployment");

    private final List<DeploymentInfo> entries = new ArrayList<DeploymentInfo>();
    private final Map<String, Object> parameters = new HashMap<String, Object>();
    private boolean finished = false;

    /**
     * Adds an entry to the protocol.
     * 
     * @param category {@link DeploymentInfo#INFO}, {@link DeploymentInfo#WARN} or {@link DeploymentInfo#ERROR}
     * @param originator who writes the entry (service name)
     * @param description the text
     */
    public synchronized void addEntry(int category, String originator, String description)
    {
        entries.add(new DeploymentInfo(category, originator, description, new Date()));
        Level level = category == DeploymentInfo.ERROR ? Level.WARNING : Level.FINE;
        if (logger.isLoggable(level))
        {
            logger.log(level, originator + ": " + description);
        }
    }

    /**
     * Sets a parameter of the operation.
     * 
     * @param name the parameter name (for example "SCENARIO.IMAGE", "DEPLOY.COMMENT")
     * @param value the value
     */
    public synchronized void addParameter(String name, Object value)
    {
        parameters.put(name, value);
    }

    /**
     * @param name the parameter name
     * @return the value of the parameter, or <code>null</code> if it is not set
     */
    public synchronized Object getParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * Marks the operation as finished and wakes up the threads waiting for it.
     */
    public synchronized void deploymentFinished()
    {
        finished = true;
        notifyAll();
    }

    /**
     * @return a copy of the protocol written so far
     */
    public synchronized List<DeploymentInfo> getCurrentState()
    {
        return new ArrayList<DeploymentInfo>(entries);
    }
}
