package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.DistributedMonitoringService;

import java.util.List;
import java.util.logging.Logger;

/**
 * The registry of the server's services. Each service is registered under a name; the static methods
 * look services up in the registry that was started last.
 */
public abstract class ServiceRegistry
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    /** Name of the service that knows the other nodes. */
    public static final String DISTRIBUTED_MONITORING_SERVICE = "DistributedMonitoringService";

    private static volatile ServiceRegistry instance;

    /**
     * @return the registry in use, or <code>null</code> if none was started
     */
    public static ServiceRegistry getInstance()
    {
        return instance;
    }

    /**
     * Makes a registry the one the static look-ups use.
     * 
     * @param registry the registry, or <code>null</code> to clear it
     */
    protected static void setInstance(ServiceRegistry registry)
    {
        instance = registry;
    }

    /**
     * Returns the service registered under a name. If <code>name</code> is <code>null</code>, the first
     * registered service of the required type is returned.
     * 
     * @param name the service name
     * @param requiredClass the type the service must have
     * @return the service, or <code>null</code> if there is no registry or no service of that name
     * @throws ClassCastException if the service registered under the name is not of the required type
     */
    public static <T> T getServiceInstance(String name, Class<T> requiredClass)
    {
        ServiceRegistry registry = instance;
        if (registry == null)
        {
            logger.fine("no service registry started, service " + name + " not available");
            return null;
        }
        return registry.getService(name, requiredClass);
    }

    /**
     * Returns a service of a node: the local service for the local node, otherwise a proxy to the
     * service of that node, through the DistributedMonitoringService. Without that service only the local
     * services are available.
     * 
     * @param nodeId the node name, <code>null</code> for the local node
     * @param name the service name
     * @param requiredClass the type the service must have
     * @return the service or its proxy
     * @throws EpiBaseException if the node is not configured
     */
    public static <T> T getDistributedService(String nodeId, String name, Class<T> requiredClass)
            throws EpiBaseException
    {
        T localService = getServiceInstance(name, requiredClass);
        DistributedMonitoringService monitoringService =
                getServiceInstance(DISTRIBUTED_MONITORING_SERVICE, DistributedMonitoringService.class);
        if (monitoringService == null)
        {
            return localService;
        }
        return monitoringService.getRemoteInterface(nodeId, requiredClass, name, localService);
    }

    /**
     * Returns the service registered under a name, checked against a type.
     * 
     * @param name the service name, or <code>null</code> to take the first service of the type
     * @param requiredClass the type the service must have
     * @return the service, or <code>null</code> if none is registered under the name
     * @throws ClassCastException if the service is not of the required type
     */
    public <T> T getService(String name, Class<T> requiredClass)
    {
        if (name == null)
        {
            for (String serviceName : getServiceNames())
            {
                Object service = getService(serviceName);
                if (requiredClass.isInstance(service))
                {
                    return requiredClass.cast(service);
                }
            }
            return null;
        }
        Object service = getService(name);
        if (service == null)
        {
            return null;
        }
        if (!requiredClass.isInstance(service))
        {
            throw new ClassCastException("service " + name + " (" + service.getClass().getName()
                    + ") is no " + requiredClass.getName());
        }
        return requiredClass.cast(service);
    }

    /**
     * @param name the service name
     * @return the service registered under the name, or <code>null</code>
     */
    public abstract Object getService(String name);

    /**
     * @return the names of the registered services, in the order they were registered
     */
    public abstract List<String> getServiceNames();
}
