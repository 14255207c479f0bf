/*
 * Converts between the model's binding and port data and XML elements in the urn:emds:wsdl:service
 * namespace, always with the emds prefix. The export methods build binding, operation and address
 * elements. The import methods read those elements back into OrchestraMethodBinding and
 * OrchestraPortData objects. The name and namespace attributes written by exportOperation and
 * exportPort are the same ones the matching import methods read, so the data round-trips.
 */
package emds.util.wsdl.xml;

import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.BindingSpecific;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.OrchestraMethodBinding;
import emds.util.wsdl.OrchestraPortData;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLMethodBinding;
import emds.util.wsdl.WSDLPort;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OrchestraBindingEmitter implements BindingHandler {
	
	/**
	 * One namespace both marks elements as this binding's extensions and qualifies every element
	 * the emitter creates.
	 */
	final static String ORCHESRTRA_EXT_NS = "urn:emds:wsdl:service";
	
	public boolean isBindingExtension(String namespace) {
		return ORCHESRTRA_EXT_NS.equals (namespace);
	}

	public BindingType getBindingType() {
		return BindingType.OrchestraService;
	}

	public Element exportBinding(Document doc, WSDLComposition wsdlComposition,
			WSDLBinding binding) {
		Element soapBinding = doc.createElementNS(ORCHESRTRA_EXT_NS, "binding");
		soapBinding.setPrefix ("emds");
		soapBinding.setAttribute("style", "internal service");
		return soapBinding;
	}

	public Element exportOperation(Document doc,
			WSDLComposition wsdlComposition, WSDLBinding binding,
			String operation) {
		Element elemOperation = doc.createElementNS (ORCHESRTRA_EXT_NS,
				"operation");
		elemOperation.setPrefix ("emds");
		
	    elemOperation.setAttribute("name", operation);
		WSDLMethodBinding bind = binding.findBinding(operation);
		// The operation always gets a name, but namespace is written only when the binding is
		// found and holds OrchestraMethodBinding data.
		if (bind != null && bind.getProtocollData() instanceof OrchestraMethodBinding) {
			elemOperation.setAttribute("namespace", ((OrchestraMethodBinding) bind.getProtocollData()).getNamespace());
		}
		return elemOperation;

	}
	
	public Element exportPort (Document doc, WSDLComposition wsdlComposition, WSDLPort port) {
    	Element elemOrcAdress = doc.createElementNS (ORCHESRTRA_EXT_NS, "address");
    	// The port data must be OrchestraPortData, or this cast throws ClassCastException before
    	// any attribute is set.
    	OrchestraPortData orcPort = (OrchestraPortData)port.getPortData ();
    	elemOrcAdress.setPrefix ("emds");
    	elemOrcAdress.setAttribute ("name", orcPort.getName ());
    	elemOrcAdress.setAttribute ("namespace", orcPort.getNamespace ());
    	return elemOrcAdress;
	}

	public void exportInput(Element input, WSDLComposition wsdlComposition,
			WSDLBinding binding, String operation, QNameStringBuilder qname) {
	}

	public void exportOutput(Element output, WSDLComposition wsdlComposition,
			WSDLBinding binding, String operation, QNameStringBuilder qname) {
	}

	public BindingSpecific importBinding(WSDLComposition wsdlComposition,
			QNameResolver resolver, Element binding) {
		return null;
	}

	public void importMethodBinding(WSDLComposition wsdlComposition,
			QNameResolver resolver, WSDLBinding wsdlBinding,
			WSDLMethodBinding operation, Element operationBinding) {
		Element operationElem = XMLHelper.getFirstChildElement (operationBinding, "operation");
		// Namespace is passed first and name second, the reverse of the OrchestraPortData
		// constructor below.
		operation.setProtocollData (new OrchestraMethodBinding (operationElem.getAttribute ("namespace"), operationElem.getAttribute ("name")));
	}

	public void importPortData(WSDLComposition wsdlComposition,
			QNameResolver resolver, WSDLPort wsdlPort, Element port) {
		Element adress = XMLHelper.getFirstChildElement (port, "address");
		// Name is passed before namespace here, matching the attributes exportPort writes.
		wsdlPort.setPortData(new OrchestraPortData (adress.getAttribute ("name"), adress.getAttribute ("namespace")));
		
	}

}
