/*
 * Routes binding, method-binding, port and endpoint creation to a handler chosen by binding type
 * from a static registry that is filled when the class loads. Each factory method first builds the
 * generic model object and sets the fields it can derive itself. It then asks the handler for the
 * protocol-specific part and stores that on the object. A type with no registered handler gets the
 * handler registered for NotSupportedBinding.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.MethodBinding;
import emds.epi.decl.service.Port;
import emds.epi.decl.service.PortImpl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class BindingHelper {
	
	/**
	 * Filled once in the static block below, with one handler for each of the four BindingType
	 * constants.
	 */
	private static Map<BindingType, ServiceBindingHandler> bindingHandler = new HashMap<>();
	static {
		bindingHandler.put(BindingType.SoapBinding, new SOAPBindingHandler());
		bindingHandler.put(BindingType.OrchestraService, new OrchestraBindingHandler());
		bindingHandler.put(BindingType.NotSupportedBinding, new EmptyBindingHandler());
		bindingHandler.put(BindingType.JavaApiBinding, new JavaApiBindingHandler());
	}
	
	/**
	 * A type that is absent from the map, including null, falls back to the NotSupportedBinding
	 * handler, so callers never receive a null handler.
	 */
	public static ServiceBindingHandler lookupHandler(BindingType type) {
		if (bindingHandler.containsKey(type)) {
			return bindingHandler.get(type);
		} else {
			return bindingHandler.get(BindingType.NotSupportedBinding);
		}
	}
	
	public static Binding createBinding(String namespace, BindingType bindingType) {
		Binding binding = new Binding();
		binding.setBindingType(bindingType);
		// The binding is named by the caller's namespace plus the enum constant name; for example,
		// namespace "urn:a" with SoapBinding gives the name {urn:a}SoapBinding.
		binding.setName(new QName(namespace, bindingType.name()));
		// The handler receives the binding after its type and name are set. The Orchestra, Java
		// API and empty handlers return null here, so their bindings carry no specific data.
		binding.setBindingSpecific(lookupHandler(bindingType).createBinding(binding));
		return binding;
	}
	
	public static void updateMethodBinding(BindingType bindingType, ServiceInterface serviceInterface, MethodBinding binding) {
		lookupHandler(bindingType).updateMethodBinding(serviceInterface, binding);
	}
	

	public static MethodBinding createMethodBinding(BindingType bindingType, ServiceInterface serviceInterface) {
		MethodBinding methodBinding = new MethodBinding();
		methodBinding.setServiceOperation(serviceInterface.getReference());
		// Handlers with no method-level data return null, which leaves the protocol data of the
		// method binding empty.
		methodBinding.setProtocollData(lookupHandler(bindingType).createMethodBinding(serviceInterface));
		return methodBinding;
	}
	
	public static PortImpl createPortImpl (Binding binding) {
		PortImpl port = new PortImpl();
		port.setBinding(binding);
		// The binding is set before this call, so the handler can read it from the port it is
		// given.
		port.setEndpointImpl(lookupHandler(binding.getBindingType()).createDefaultEndpointImpl(port));
		return port;
	}

	public static Port createPort (Binding binding) {
		Port port = new Port();
		port.setBinding(binding);
		port.setEndpoint(lookupHandler(binding.getBindingType()).createDefaultEndpoint(port));
		return port;
	}

	public static Port createPortFromImpl(PortImpl portImpl, Binding binding, ServiceProvider provider) {
		Port port = new Port();
		port.setBinding(binding);
		// The endpoint is derived from the implementation port and the provider, not from the new
		// port.
		port.setEndpoint(lookupHandler(binding.getBindingType()).createEndpointFromImpl(portImpl, provider));
		return port;
	}
	
	public static ProtocollPortData createWSDLEndpointInfo(ServiceDeclaration serviceProvider, Port port) throws EpiBaseException {
		// Throws NullPointerException if the port has no binding.
		return lookupHandler(port.getBinding().getBindingType()).createWSDLEndpointInfo(serviceProvider, port);
	}
	
	public static ProtocollPortData createWSDLEndpointInfo(ServiceProvider serviceProvider, PortImpl portImpl) {
		return lookupHandler(portImpl.getBinding().getBindingType()).createWSDLEndpointInfo(serviceProvider, portImpl);
	}
}
