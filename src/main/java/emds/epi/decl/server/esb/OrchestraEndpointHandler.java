package emds.epi.decl.server.esb;

/**
 * Endpoint mit Zugriff auf den zugehörigen ServiceImplHandler
 *
 */
public interface OrchestraEndpointHandler extends EndpointHandler {
    /**
     * Liefert den ServiceImplHandler für den Endpoint
     *
     * @return der zugehörige Handler
     */
    ServiceImplHandler getServiceImplHandler();
}
