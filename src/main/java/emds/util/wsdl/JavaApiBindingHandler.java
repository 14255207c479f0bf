/*
 * Maps Java API endpoints to and from WSDL port data. On import, the JavaApiPortData of a WSDL
 * port supplies the class name, creation time, creation type and create expression to a
 * JavaApiEndpoint. On export, the same four values are copied into new JavaApiPortData. A default
 * endpoint takes its class name from the namespace of the binding. The binding-level and
 * method-level hooks, and endpoint creation from an implementation port, do nothing or return
 * null.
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
import emds.epi.decl.service.JavaApiEndpoint;
import emds.epi.decl.service.MethodBinding;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;

public class JavaApiBindingHandler implements ServiceBindingHandler
{

	public BindingType getBindingType() {	return BindingType.JavaApiBinding;	}

	public Endpoint createEndpointFromImpl(PortImpl portImpl, ServiceProvider serviceProvider) 	{ return null; }

	public Endpoint createEndpointFromWSDL(WSDLPort wsdlPort, ProcessScenario scenario) throws EpiBaseException
	{
		JavaApiEndpoint orcendpoint = new JavaApiEndpoint();
		// Creation delegates to the update method, so both paths copy the same fields.
		updateEndpointFromWSDL(wsdlPort, orcendpoint,scenario);
		return orcendpoint;
	}

	public void updateEndpointFromWSDL(WSDLPort wsdlPort, Endpoint endpoint, ProcessScenario scenario) throws EpiBaseException
	{
		// Both casts throw ClassCastException when the endpoint or the port data belongs to
		// another protocol.
		JavaApiEndpoint orcendpoint = (JavaApiEndpoint) endpoint;
		JavaApiPortData portData = (JavaApiPortData) wsdlPort.getPortData();
		orcendpoint.setFullClassName(portData.getClassName());
		orcendpoint.setCreationTime(portData.getCreationTime());
		orcendpoint.setCreationType(portData.getCreationType());
		orcendpoint.setCreateExpression(portData.getCreateExpression());
	}

	public ProtocollPortData createWSDLEndpointInfo(ServiceProvider serviceProvider, PortImpl portImpl) {	
		// Builds OrchestraPortData rather than JavaApiPortData, from the local part and namespace
		// of the provider's public name.
		return new OrchestraPortData(serviceProvider.getPublicProviderName().getLocalPart(),serviceProvider.getPublicProviderName().getNamespaceURI());
	}

	public ProtocollPortData createWSDLEndpointInfo(ServiceDeclaration serviceProvider, Port port) throws EpiBaseException 
	{
		JavaApiEndpoint javaEndpoint = (JavaApiEndpoint) port.getEndpoint();
		// A port without an endpoint yields null instead of port data.
		if (javaEndpoint == null) return null;
		JavaApiPortData protocollData = new JavaApiPortData(javaEndpoint.getFullClassName());
		protocollData.setCreateExpression(javaEndpoint.getCreateExpression());
		protocollData.setCreationTime(javaEndpoint.getCreationTime());
		protocollData.setCreationType(javaEndpoint.getCreationType());
		return protocollData;
	}

	public Endpoint createDefaultEndpoint(Port port) 
	{
		JavaApiEndpoint endpoint = new JavaApiEndpoint();
		// Colons in the binding namespace become dots; for example, namespace "urn:emds:service"
		// gives the class name "urn.emds.service".
		endpoint.setFullClassName(port.getBinding().getName().getNamespaceURI().replace(":", "."));
		return endpoint;
	}

	public EndpointImpl createDefaultEndpointImpl(PortImpl portImpl) {return null;}

	public MethodBindingSpecific createMethodBinding(ServiceInterface serviceInterface) { return null; }

	public void updateMethodBinding(ServiceInterface serviceInterface, MethodBinding binding) { }

	public void importMethodBinding(ProcessScenario scenario, ServiceBuilder serviceBuilder, MethodBinding methodBinding) {}
	
	public BindingSpecific createBinding(Binding binding) { return null; }

	public void exportBinding(ProcessScenarioReader scenario, WSDLBuilder wsdlBuilder, WSDLBinding binding) throws EpiBaseException {}

}
