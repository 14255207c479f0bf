/*
 * Maps orchestra service endpoints, which are identified only by a qualified service name, between
 * the declaration model and WSDL port data. Import reads the namespace and name from
 * OrchestraPortData into the service name of the endpoint. Export splits the service name back
 * into its local part and namespace. An endpoint built from an implementation port takes the
 * provider's public name, while a default endpoint uses a wildcard name. Unlike the Java API and
 * empty handlers, this handler returns a new default endpoint implementation; its method-level and
 * binding-level hooks do nothing.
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
import emds.epi.decl.service.OrchestraEndpoint;
import emds.epi.decl.service.OrchestraEndpointImpl;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;

import javax.xml.namespace.QName;

public class OrchestraBindingHandler implements ServiceBindingHandler
{

	public BindingType getBindingType() {	return BindingType.OrchestraService;	}

	public Endpoint createEndpointFromImpl(PortImpl portImpl, ServiceProvider serviceProvider) 	
	{ 
		OrchestraEndpoint endpoint = new OrchestraEndpoint();
		endpoint.setServiceName(serviceProvider.getPublicProviderName());
		return endpoint;
	}

	public Endpoint createEndpointFromWSDL(WSDLPort wsdlPort, ProcessScenario scenario) throws EpiBaseException
	{
		OrchestraEndpoint orcendpoint = new OrchestraEndpoint();
		// Creation delegates to the update method, so import and re-import set the same field.
		updateEndpointFromWSDL(wsdlPort, orcendpoint,scenario);
		return orcendpoint;
	}

	public void updateEndpointFromWSDL(WSDLPort wsdlPort, Endpoint endpoint, ProcessScenario scenario) throws EpiBaseException
	{
		OrchestraEndpoint orcendpoint = (OrchestraEndpoint) endpoint;
		OrchestraPortData portData = (OrchestraPortData) wsdlPort.getPortData();
		// QName takes the namespace first, so port data with name "Calc" and namespace "urn:x"
		// becomes {urn:x}Calc.
		orcendpoint.setServiceName(new QName(portData.getNamespace(), portData.getName()));
	}

	public ProtocollPortData createWSDLEndpointInfo(ServiceProvider serviceProvider, PortImpl portImpl) {	
		// Uses the same argument order as the Port overload below: local part, then namespace.
		return new OrchestraPortData(serviceProvider.getPublicProviderName().getLocalPart(),serviceProvider.getPublicProviderName().getNamespaceURI());
	}

	public ProtocollPortData createWSDLEndpointInfo(ServiceDeclaration serviceProvider, Port port) throws EpiBaseException 
	{
		OrchestraEndpoint orcEndpoint = (OrchestraEndpoint) port.getEndpoint();
		// A missing endpoint yields null. An endpoint whose service name is null would throw
		// NullPointerException on the next line.
		if (orcEndpoint == null) return null;
		return new OrchestraPortData(orcEndpoint.getServiceName().getLocalPart(),orcEndpoint.getServiceName().getNamespaceURI());
	}

	public Endpoint createDefaultEndpoint(Port port) 
	{
		OrchestraEndpoint endpoint = new OrchestraEndpoint();
		// Both the namespace and the local part are "*", so a default endpoint always has a
		// non-null service name that createWSDLEndpointInfo can split.
		endpoint.setServiceName(new QName("*","*"));
		return endpoint;
	}

	public EndpointImpl createDefaultEndpointImpl(PortImpl portImpl) 
	{
		return new OrchestraEndpointImpl();
	}


	public MethodBindingSpecific createMethodBinding(ServiceInterface serviceInterface) { return null; }

	public void updateMethodBinding(ServiceInterface serviceInterface, MethodBinding binding) { }

	public void importMethodBinding(ProcessScenario scenario, ServiceBuilder serviceBuilder, MethodBinding methodBinding) {}
	
	public BindingSpecific createBinding(Binding binding) { return null; }

	public void exportBinding(ProcessScenarioReader scenario, WSDLBuilder wsdlBuilder, WSDLBinding binding) throws EpiBaseException {}

}
