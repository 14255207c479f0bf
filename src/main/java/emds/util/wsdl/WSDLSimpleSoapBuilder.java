/*
 * Builds a SOAP WSDL for a named service from one or more service interfaces of a process
 * scenario. Port type and binding names are derived from the service name. A SOAP binding gets one
 * method binding per interface. The interfaces, port type, binding, service and a single port are
 * then fed to a WSDLBuilder, whose composition is returned. That builder is created once in the
 * constructor, so each generateWSDL call appends to the same instance.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.MethodBinding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class WSDLSimpleSoapBuilder {
	private WSDLBuilder wsdlBuilder;
	private ProcessScenarioReader scenario;

	public WSDLSimpleSoapBuilder(ProcessScenarioReader scenarioReader,
			String targetNamespace) {
		wsdlBuilder = new WSDLBuilder(scenarioReader, targetNamespace);
		scenario = scenarioReader;
	}
	
    public WSDLComposition generateWSDL (QName serviceName, SOAPPortData soapPortData, Reference<ServiceInterface> serviceInterface) 
      throws EpiBaseException
    {
    	// Wraps the single interface in a one-element list so both overloads go down the same
    	// path.
    	List <Reference<ServiceInterface>> refList = new ArrayList <Reference <ServiceInterface>> ();
    	refList.add (serviceInterface);
    	return generateWSDL (serviceName, soapPortData, refList);
    }
	public WSDLComposition generateWSDL(QName serviceName,
			SOAPPortData soapPortData, List<Reference<ServiceInterface>> serviceInterfaces)
			throws EpiBaseException {
	
		
		// For a service {ns}Order this yields {ns}OrderPortType here and {ns}OrderBinding below,
		// both in the service's namespace.
		QName portType = new QName(serviceName.getNamespaceURI(),
				serviceName.getLocalPart() + "PortType");
		QName bindingName = new QName(serviceName.getNamespaceURI(),
				serviceName.getLocalPart() + "Binding");
		
		
		    Binding binding = new Binding();
			binding.setBindingSpecific (SOAPConstants.initWithDefaults (new SOAPBinding ()));
			binding.setBindingType (BindingType.SoapBinding);
			binding.setDescription ("Automatically generated binding ");
			binding.setName (bindingName);
			List <MethodBinding> methodBindings = new ArrayList <MethodBinding> ();
		    for (Reference<ServiceInterface> serviceInterface : serviceInterfaces) {
		    	MethodBinding methodBinding = new MethodBinding ();
		    	methodBinding.setServiceOperation (serviceInterface);
		    	// The interface loaded from the scenario is handed to
		    	// SOAPConstants.initWithDefaults together with a fresh SOAPMethodBinding.
		    	methodBinding.setProtocollData (SOAPConstants.initWithDefaults (new SOAPMethodBinding (), scenario.load (serviceInterface)));
		    	methodBindings.add (methodBinding);
		    }
		    binding.setBindings (methodBindings);
			
			//Alles zusammenfügen 
			wsdlBuilder.append(serviceName.getNamespaceURI(), serviceInterfaces);
			wsdlBuilder.appendPortType(portType, serviceInterfaces);
			wsdlBuilder.appendBinding(portType, binding);
			wsdlBuilder.appendService(serviceName, portType);
			
			// The port is always named defaultport and refers to the binding built above by its
			// name.
			wsdlBuilder.appendPort(serviceName, binding.getName(), "defaultport", soapPortData);

		
		return wsdlBuilder.getWSDLComposition();
	}

}
