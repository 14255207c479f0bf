/*
 * Fans each server life cycle action out to two lists filled by loadConfiguration: per-service
 * adapters from notify elements, then general listeners from listener elements plus those added
 * later through registerGeneralStateListener. process copies the adapter list, reverses the copy
 * for the take-down actions, and calls every adapter and then every general listener with the same
 * details map and DeploymentManager. Both lists are copy-on-write, so a listener registered while
 * an action runs does not disturb the loops in progress. releaseService empties both lists.
 */
package emds.epi.impl.serverstate;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.impl.util.ClassLoaderHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server state manager: sends each life cycle action to the configured services, in their order
 * (in the reverse order for the actions that take things down), and then to the general state listeners.
 * <p>
 * Configuration, inside its <code>service</code> element:
 * 
 * <pre>
 * &lt;notify service="TimerService"/&gt;                       the action goes to this service (through a ServiceListener)
 * &lt;notify service="X" class="my.ServiceEventAdapter"/&gt;     ... through another ServiceEventAdapter
 * &lt;listener class="emds.epi.impl.baseservice.ScenarioLoggerInit"/&gt;   a general ServerActionListener
 * </pre>
 * 
 * Services register further general listeners with {@link #registerGeneralStateListener(ServerActionListener)}.
 */
public class ServerStateManagerImpl implements ServerStateManager
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    static final String ELEMENT_NOTIFY = "notify";
    static final String ELEMENT_LISTENER = "listener";
    static final String ATTRIBUTE_SERVICE = "service";

    /** Actions that take things down: they reach the services in reverse order. */
    static final Set<String> REVERSE_ACTIONS = new HashSet<String>(Arrays.asList("SHUTDOWN", "CONTAINER.SHUTDOWN",
            "UNINSTALL", "UNDEPLOY", "DEACTIVATE_PROCESS_SCENARIO"));

    /**
     * Kept in configuration order, which is the order for most actions; reversed, it is the order
     * for the take-down actions.
     */
    private final List<ServiceEventAdapter> serviceAdapters = new CopyOnWriteArrayList<ServiceEventAdapter>();
    /**
     * Holds configured and registered listeners alike; duplicates are kept out only on
     * registration, not for configured ones.
     */
    private final List<ServerActionListener> generalListeners = new CopyOnWriteArrayList<ServerActionListener>();

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        for (ConfigurationElement notify : configurationElement.getChildElements(ELEMENT_NOTIFY))
        {
            // The null default lets a missing attribute reach the same check as a blank one.
            String serviceName = notify.getAttribute(ATTRIBUTE_SERVICE, null);
            // A value of only spaces also counts as missing, since the name is trimmed before it
            // is used.
            if (serviceName == null || serviceName.trim().length() == 0)
            {
                throw new ConfigurationException("element " + ELEMENT_NOTIFY + " without attribute " + ATTRIBUTE_SERVICE);
            }
            ServiceEventAdapter adapter;
            // With a class attribute the adapter type comes from configuration; without one a
            // plain ServiceListener is used.
            if (notify.hasAttribute(ClassLoaderHelper.ATTRIBUTE_CLASS))
            {
                adapter = ClassLoaderHelper.loadTypedClassFromConfiguration(notify, ServiceEventAdapter.class);
            }
            else
            {
                adapter = new ServiceListener();
            }
            // Initialized before it is added, so process never sees an adapter without its service
            // name.
            adapter.initialize(serviceName.trim());
            serviceAdapters.add(adapter);
        }
        for (ConfigurationElement listener : configurationElement.getChildElements(ELEMENT_LISTENER))
        {
            generalListeners.add(ClassLoaderHelper.loadTypedClassFromConfiguration(listener, ServerActionListener.class));
        }
    }

    @Override
    public void releaseService()
    {
        // After this, process notifies no one until loadConfiguration runs again; listeners
        // registered at run time are dropped too.
        serviceAdapters.clear();
        generalListeners.clear();
    }

    @Override
    public void process(String action, Map<String, Object> details, DeploymentManager deploymentManager)
            throws EpiBaseException
    {
        if (details == null)
        {
            // Adapters and listeners always get a map, never null, and all of them share this one
            // instance.
            details = new HashMap<String, Object>();
        }
        logger.fine("processing server action " + action);

        // Reversal works on this copy so the stored order is kept; for example, adapters A, B, C
        // receive SHUTDOWN as C, B, A and STARTUP as A, B, C.
        List<ServiceEventAdapter> adapters = new ArrayList<ServiceEventAdapter>(serviceAdapters);
        if (REVERSE_ACTIONS.contains(action))
        {
            // Only the exact names in REVERSE_ACTIONS are reversed; the match is case-sensitive.
            Collections.reverse(adapters);
        }
        for (ServiceEventAdapter adapter : adapters)
        {
            // An exception from an adapter ends process at once, so later adapters and all general
            // listeners miss the action.
            adapter.notifyServerAction(action, details, deploymentManager);
        }
        for (ServerActionListener listener : generalListeners)
        {
            // A general listener's failure is logged with the listener's class and rethrown, so
            // the listeners after it are not notified.
            try
            {
                listener.notifyServerAction(action, details, deploymentManager);
            }
            catch (EpiBaseException e)
            {
                logger.log(Level.SEVERE, "server action " + action + " failed in " + listener.getClass().getName(), e);
                throw e;
            }
        }
    }

    @Override
    public void registerGeneralStateListener(ServerActionListener listener)
    {
        // Duplicates are found with equals; a null listener is ignored without an error.
        if (listener != null && !generalListeners.contains(listener))
        {
            generalListeners.add(listener);
        }
    }
}
