package emds.epi.decl.server.esb;

import emds.epi.decl.service.PortImpl;
import emds.util.wsdl.BindingType;

/**
 * Factory für einen EndpointHandler.
 *
 */
public interface EndpointFactory {
    /**
     * Unterstützt die Factory einen Protokoll Typ
     *
     * @param bindingType Binding Type
     * @return true==supported
     */
    boolean supportsBinding(BindingType bindingType);

    /**
     * Erzeugt den Endpunkt
     *
     * @param serviceOperationProxy ServiceOperationProxy
     * @param portImpl        für den dieser Serviceendpunkt steht
     * @return Handle auf den Endpunkt
     */
    EndpointHandler createHandler(ServiceOperationProxy serviceOperationProxy, PortImpl portImpl);
}
