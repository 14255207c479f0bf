package emds.epi.decl.server.baseservices;

/**
 * A service of the server: created and configured by the service registry, found there by its name,
 * and released when the registry shuts down.
 */
public interface Service extends ConfigurableObject
{
    /**
     * Releases the resources the service holds. Called once when the registry shuts down.
     */
    void releaseService();
}
