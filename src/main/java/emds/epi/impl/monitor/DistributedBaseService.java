/*
 * Wraps another registered service, named by the "decorated" configuration attribute, and exposes
 * it to subclasses through the inner field once loadConfiguration has run. getLocalService looks
 * the same name up again in the registry for a caller-chosen type.
 */
package emds.epi.impl.monitor;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;

public class DistributedBaseService<T extends Service> implements Service
{
    static final String ATT_DECORATED = "decorated";

    private String decoratedName;
    protected T inner;

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        this.decoratedName = configurationElement.getAttribute(ATT_DECORATED);
        // The registry is asked for a plain Service and the cast to T is unchecked at runtime, so
        // a service of the wrong type only fails later, where inner is used as T.
        this.inner = (T) ServiceRegistry.getServiceInstance(this.decoratedName, Service.class);

        if (this.inner == null)
            throw new ConfigurationException("Decorated not fond");
    }

    public void releaseService()
    {
    }

    public T getLocalService(Class<T> requiredClass)
    {
        return requiredClass.cast(ServiceRegistry.getServiceInstance(this.decoratedName, requiredClass));
    }
}
