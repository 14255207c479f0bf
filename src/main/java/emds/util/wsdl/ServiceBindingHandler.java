/*
 * Defines the contract for a handler tied to one BindingType, as reported by getBindingType. Its
 * methods convert between the model's ports, port implementations and endpoints and the parsed
 * WSDLPort form. They also build or refresh the per-operation method bindings of a service
 * interface, produce the ProtocollPortData written into exported WSDL ports, and export a filled
 * WSDLBinding through a WSDLBuilder.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.Endpoint;
import emds.epi.decl.service.EndpointImpl;
import emds.epi.decl.service.MethodBinding;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;

public interface ServiceBindingHandler {

    public BindingType getBindingType();

    /**
     * Endpoints are created either from a provider's port implementation or from a parsed WSDL
     * port resolved against the scenario; only the WSDL paths declare EpiBaseException.
     */
    public Endpoint createEndpointFromImpl(PortImpl wports, ServiceProvider provider);
    public Endpoint createEndpointFromWSDL(WSDLPort wports, ProcessScenario scenario) throws EpiBaseException;
    public void updateEndpointFromWSDL(WSDLPort wports, Endpoint endpoint, ProcessScenario scenario) throws EpiBaseException;
    public ProtocollPortData createWSDLEndpointInfo(ServiceProvider provider, PortImpl port);
    public ProtocollPortData createWSDLEndpointInfo(ServiceDeclaration serviceDecl, Port port) throws EpiBaseException;
    public Endpoint createDefaultEndpoint(Port port);
    public EndpointImpl createDefaultEndpointImpl(PortImpl portImpl);

    public MethodBindingSpecific createMethodBinding(ServiceInterface serviceInterface);
    public void updateMethodBinding(ServiceInterface serviceInterface, MethodBinding methodBinding);
    public void importMethodBinding(ProcessScenario scenario, ServiceBuilder parent, MethodBinding methodBinding) throws EpiBaseException;
    
    public void exportBinding(ProcessScenarioReader scenario, WSDLBuilder wsdlBuilder, WSDLBinding binding) throws EpiBaseException;
    
    public BindingSpecific createBinding(Binding binding);

}
