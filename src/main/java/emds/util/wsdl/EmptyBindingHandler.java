/*
 * Null-object handler that BindingHelper returns for NotSupportedBinding and for any type without
 * a registered handler. Every factory method returns null, and every update, import or export
 * method does nothing. As a result, callers end up with a port whose endpoint is null or a binding
 * whose specific data is null, instead of an exception.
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

public class EmptyBindingHandler implements ServiceBindingHandler
{

	public BindingType getBindingType() 	{ return BindingType.NotSupportedBinding;}

	public Endpoint createEndpointFromImpl(PortImpl portImpl, ServiceProvider serviceProvider) 	{ return null;	}

	/**
	 * Declares EpiBaseException but never throws it.
	 */
	public Endpoint createEndpointFromWSDL(WSDLPort wsdlPort, ProcessScenario scenario) throws EpiBaseException	{ return null;	}

	public void updateEndpointFromWSDL(WSDLPort wsdlPort, Endpoint endpoint, ProcessScenario scenario) throws EpiBaseException { }
	
	public ProtocollPortData createWSDLEndpointInfo(ServiceProvider serviceProvider, PortImpl portImpl) {	return null;	}

	/**
	 * BindingHelper.createPort stores this null as the endpoint of the port.
	 */
	public Endpoint createDefaultEndpoint(Port port) {	return null;	}

	public EndpointImpl createDefaultEndpointImpl(PortImpl portImpl) {return null;	}

	public MethodBindingSpecific createMethodBinding(ServiceInterface serviceInterface) {		return null;	}

	public void updateMethodBinding(ServiceInterface serviceInterface, MethodBinding binding) {}

	public void importMethodBinding(ProcessScenario scenario, ServiceBuilder serviceBuilder, MethodBinding methodBinding) { }
	
	public BindingSpecific createBinding(Binding binding) 		{ return null;	}

	public void exportBinding(ProcessScenarioReader scenario, WSDLBuilder wsdlBuilder, WSDLBinding binding) throws EpiBaseException 	{ }

	public ProtocollPortData createWSDLEndpointInfo(ServiceDeclaration moduleServiceProvider, Port port) throws EpiBaseException
	{	return null;	}
	
	
	

}
