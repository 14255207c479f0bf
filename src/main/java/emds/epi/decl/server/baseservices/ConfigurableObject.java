package emds.epi.decl.server.baseservices;

/**
 * An object that is configured from an element of the service configuration.
 */
public interface ConfigurableObject
{
    /**
     * Configures the object from its configuration element.
     * 
     * @param configurationElement the element holding the object's attributes and child elements
     * @throws Exception if the configuration is invalid or the object cannot be set up
     */
    void loadConfiguration(ConfigurationElement configurationElement) throws Exception;
}
