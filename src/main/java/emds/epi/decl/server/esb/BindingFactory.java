package emds.epi.decl.server.esb;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceProvider;
import emds.util.wsdl.BindingType;

import java.util.List;

/**
 * Factory für ein Binding Type.
 *
 */
public interface BindingFactory {
    /**
     * The binding type this factory serves. Both create methods return lists, so one declaration
     * or provider can yield several proxies or endpoints, each with its own port name.
     */
    BindingType getBindingType();

    /**
     * Erzeugt die Client Proxies für eine ServiceDeklaration
     *
     * @param serviceDeclaration ServiceDeklaration als Auftrag wie ein Proxy erstellt werden soll
     * @return Client Proxies
     * @throws EpiBaseException wenn kein Proxy erstellt werden kann
     */
    List<ClientProxy> createClientProxy(ServiceDeclaration serviceDeclaration) throws EpiBaseException;

    /**
     * Erzeugt die Endpunkte für einen Service Provider
     *
     * @param serviceProvider Service Provider
     * @param serviceHandler  Service Handler
     * @return Liste der Endpunkte
     * @throws emds.epi.decl.exceptions.EpiBaseException bei Fehlerhafter Service Beschreibung und Implementation
     */
    List<EndpointHandler> createServiceEndpoint(ServiceProvider serviceProvider, ServiceImplHandler serviceHandler) throws EpiBaseException;
}
