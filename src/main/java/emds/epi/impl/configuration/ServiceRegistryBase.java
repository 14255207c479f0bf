package emds.epi.impl.configuration;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.epi.impl.util.ClassLoaderHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.ClasspathResourceFinder;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import sofxt.framework.api.ComponentDirectoryFactory;

/**
 * The service registry read from the service configuration (config/orchestra_configuration.xml).
 * <p>
 * The configuration holds one <code>service</code> element per service, in the order the services are
 * created:
 * 
 * <pre>
 * &lt;services&gt;
 *   &lt;service name="MasterdataService"
 *            interface="emds.epi.decl.server.baseservices.MasterdataService"
 *            class="emds.epi.impl.baseservice.OrchestraBaseService"&gt;
 *     ... the service's own attributes and child elements ...
 *   &lt;/service&gt;
 *   ...
 * &lt;/services&gt;
 * </pre>
 * 
 * For each element the class (public constructor without parameters) is created, checked against the
 * optional interface, registered under the name and configured with the element if it is a
 * {@link ConfigurableObject} (every {@link Service} is); a service that fails to configure is removed
 * again. A service may look up the services above it while it is created, and itself and the services
 * above it while it is configured. Extension services come from every
 * <code>config/orchestra_extension_services.xml</code> on the class path and in the application packages,
 * in the same form.
 */
public class ServiceRegistryBase extends ServiceRegistry
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** Resource holding the services of extensions, in the form of the service configuration. */
    public static final String EXTENSION_CONFIGURATION = "config/orchestra_extension_services.xml";

    /** Name of the server state manager service. */
    public static final String SERVER_STATE_MANAGER = "ServerStateManager";

    static final String ELEMENT_SERVICE = "service";
    static final String ATTRIBUTE_NAME = "name";
    static final String ATTRIBUTE_INTERFACE = "interface";

    static final String ACTION_CONTAINER_STARTUP = "CONTAINER.STARTUP";
    static final String ACTION_CONTAINER_SHUTDOWN = "CONTAINER.SHUTDOWN";

    /** The services by name, in the order they were registered; guarded by itself. */
    private final Map<String, Object> services = new LinkedHashMap<String, Object>();

    private boolean containerStarted = false;

    /**
     * Creates the services of a configuration, signals the container startup to them if wanted, and
     * loads the extension services.
     * 
     * @param inputStream the service configuration
     * @param wantContainerStartup whether CONTAINER.STARTUP is signalled
     * @throws Exception if a service cannot be created or configured
     */
    public void initialize(InputStream inputStream, boolean wantContainerStartup) throws Exception
    {
        loadServices(inputStream);
        if (wantContainerStartup)
        {
            startUpContainer();
        }
        loadExtensionServices();
    }

    /**
     * Makes this registry the one in use and creates, configures and registers the services of a
     * configuration, in their order.
     * 
     * @param inputStream the service configuration
     * @throws Exception if the configuration cannot be read or a service cannot be created or configured
     */
    public void loadServices(InputStream inputStream) throws Exception
    {
        if (inputStream == null)
        {
            throw new ConfigurationException("service configuration not found");
        }
        setInstance(this);
        loadServices(inputStream, null);
    }

    /**
     * Loads the extension services: the services of every {@value #EXTENSION_CONFIGURATION} on the class
     * path and in the application packages. An extension that fails is logged and skipped.
     */
    public void loadExtensionServices()
    {
        ClasspathResourceFinder.RessourceHook hook = new ClasspathResourceFinder.RessourceHook()
        {
            @Override
            public void onRessuourceFound(ClassLoader cl, URL url, InputStream stream) throws ConfigurationException
            {
                logger.info("loading extension services from " + url);
                try
                {
                    loadServices(stream, cl);
                }
                catch (ConfigurationException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new ConfigurationException("failed to load extension services from " + url, e);
                }
                finally
                {
                    ResourceHelper.close(stream);
                }
            }
        };
        ClasspathResourceFinder.findRessources(EXTENSION_CONFIGURATION, hook);
        if (ComponentDirectoryFactory.getInstance() != null)
        {
            // the application packages, once the external component service has opened them
            ClasspathResourceFinder.findRessourcesExt(EXTENSION_CONFIGURATION, hook);
        }
    }

    /**
     * Signals CONTAINER.STARTUP through the ServerStateManager; without one, every managed service is
     * started up directly, in the order of registration.
     * 
     * @throws EpiBaseException if a service fails to start up
     */
    public void startUpContainer() throws EpiBaseException
    {
        DeploymentManager deploymentManager = new DeploymentManager();
        ServerStateManager stateManager = findStateManager();
        if (stateManager != null)
        {
            stateManager.process(ACTION_CONTAINER_STARTUP, new HashMap<String, Object>(), deploymentManager);
        }
        else
        {
            for (Object service : getServices())
            {
                if (service instanceof ManagedService)
                {
                    ((ManagedService) service).startupContainer(deploymentManager);
                }
            }
        }
        deploymentManager.deploymentFinished();
        logProtocol("container startup", deploymentManager);
        containerStarted = true;
    }

    /**
     * Signals CONTAINER.SHUTDOWN if the container was started, releases every service in the reverse
     * order of registration and empties the registry. Failures are logged; every service is released.
     */
    public void releaseAll()
    {
        if (containerStarted)
        {
            containerStarted = false;
            DeploymentManager deploymentManager = new DeploymentManager();
            try
            {
                ServerStateManager stateManager = findStateManager();
                if (stateManager != null)
                {
                    stateManager.process(ACTION_CONTAINER_SHUTDOWN, new HashMap<String, Object>(), deploymentManager);
                }
                else
                {
                    List<Object> reversed = getServices();
                    Collections.reverse(reversed);
                    for (Object service : reversed)
                    {
                        if (service instanceof ManagedService)
                        {
                            ((ManagedService) service).shutdownContainer(deploymentManager);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                logger.log(Level.SEVERE, "container shutdown failed", e);
            }
            deploymentManager.deploymentFinished();
            logProtocol("container shutdown", deploymentManager);
        }

        List<String> names = getServiceNames();
        Collections.reverse(names);
        for (String name : names)
        {
            Object service = getService(name);
            if (service instanceof Service)
            {
                try
                {
                    ((Service) service).releaseService();
                    logger.fine("service " + name + " released");
                }
                catch (Throwable e)
                {
                    logger.log(Level.SEVERE, "failed to release service " + name, e);
                }
            }
        }
        synchronized (services)
        {
            services.clear();
        }
        if (getInstance() == this)
        {
            setInstance(null);
        }
    }

    /**
     * Registers a service under a name.
     * 
     * @param name the service name
     * @param service the service
     * @throws ConfigurationException if a service is already registered under the name
     */
    public void registerService(String name, Object service) throws ConfigurationException
    {
        synchronized (services)
        {
            if (services.containsKey(name))
            {
                throw new ConfigurationException("service " + name + " is configured twice");
            }
            services.put(name, service);
        }
    }

    @Override
    public Object getService(String name)
    {
        synchronized (services)
        {
            return services.get(name);
        }
    }

    @Override
    public List<String> getServiceNames()
    {
        synchronized (services)
        {
            return new ArrayList<String>(services.keySet());
        }
    }

    private List<Object> getServices()
    {
        synchronized (services)
        {
            return new ArrayList<Object>(services.values());
        }
    }

    /**
     * Creates the services of a configuration through a class loader.
     * 
     * @param inputStream the configuration
     * @param classLoader the loader of the service classes, <code>null</code> for the context class loader
     */
    private void loadServices(InputStream inputStream, ClassLoader classLoader) throws Exception
    {
        Document document = XMLHelper.getDocumentBuilder().parse(inputStream);
        Element root = document.getDocumentElement();

        Thread thread = Thread.currentThread();
        ClassLoader previousLoader = thread.getContextClassLoader();
        if (classLoader != null)
        {
            thread.setContextClassLoader(classLoader);
        }
        try
        {
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling())
            {
                if (child.getNodeType() == Node.ELEMENT_NODE && ELEMENT_SERVICE.equals(nameOf(child)))
                {
                    loadService(new ParameterBasedConfigElement((Element) child));
                }
            }
        }
        finally
        {
            thread.setContextClassLoader(previousLoader);
        }
    }

    /**
     * Creates, configures and registers one service.
     */
    private void loadService(ConfigurationElement element) throws ConfigurationException
    {
        String name = element.getAttribute(ATTRIBUTE_NAME, null);
        if (name == null || name.trim().length() == 0)
        {
            throw new ConfigurationException("service without attribute " + ATTRIBUTE_NAME + " in the configuration");
        }
        name = name.trim();
        if (getService(name) != null)
        {
            throw new ConfigurationException("service " + name + " is configured twice");
        }

        logger.config("creating service " + name);
        Class<?> serviceClass;
        Object service;
        try
        {
            serviceClass = ClassLoaderHelper.loadClass(element, Object.class);
            String interfaceName = element.getAttribute(ATTRIBUTE_INTERFACE, null);
            if (interfaceName != null && interfaceName.trim().length() > 0)
            {
                Class<?> serviceInterface = ClassLoaderHelper.loadClass(interfaceName.trim(), false);
                if (!serviceInterface.isAssignableFrom(serviceClass))
                {
                    throw new ConfigurationException("class " + serviceClass.getName() + " does not implement "
                            + serviceInterface.getName());
                }
            }
            service = ClassLoaderHelper.newInstance(serviceClass);
        }
        catch (ConfigurationException e)
        {
            throw new ConfigurationException("failed to create service " + name + ": " + e.getMessage(), e);
        }
        catch (RuntimeException | LinkageError e)
        {
            throw new ConfigurationException("failed to create service " + name + ": " + e, e);
        }

        // registered before it is configured: a service may look itself up while it is configured
        registerService(name, service);
        if (service instanceof ConfigurableObject)
        {
            try
            {
                ((ConfigurableObject) service).loadConfiguration(element);
            }
            catch (Exception | LinkageError e)
            {
                synchronized (services)
                {
                    services.remove(name);
                }
                throw new ConfigurationException("failed to configure service " + name + ": " + e.getMessage(), e);
            }
        }
        logger.info("service " + name + " registered (" + serviceClass.getName() + ")");
    }

    private ServerStateManager findStateManager()
    {
        Object service = getService(SERVER_STATE_MANAGER);
        if (service instanceof ServerStateManager)
        {
            return (ServerStateManager) service;
        }
        return getService(null, ServerStateManager.class);
    }

    private static void logProtocol(String operation, DeploymentManager deploymentManager)
    {
        for (DeploymentInfo info : deploymentManager.getCurrentState())
        {
            if (info.getCategory() == DeploymentInfo.ERROR)
            {
                logger.severe(operation + ": " + info.getOriginator() + ": " + info.getDescription());
            }
            else if (info.getCategory() == DeploymentInfo.WARN)
            {
                logger.warning(operation + ": " + info.getOriginator() + ": " + info.getDescription());
            }
            else
            {
                logger.fine(operation + ": " + info.getOriginator() + ": " + info.getDescription());
            }
        }
    }

    private static String nameOf(Node node)
    {
        String localName = node.getLocalName();
        return localName != null ? localName : node.getNodeName();
    }
}
