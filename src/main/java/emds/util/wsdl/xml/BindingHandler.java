/*
 * Defines what one binding protocol supplies when reading and writing WSDL. It says whether an
 * extension namespace belongs to it and which BindingType it stands for. It creates the extension
 * elements for a binding, an operation and a port, and adds content to operation inputs and
 * outputs. It also reads binding, operation and port data back from DOM elements into the
 * composition's model.
 */
package emds.util.wsdl.xml;

import emds.util.wsdl.BindingSpecific;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLMethodBinding;
import emds.util.wsdl.WSDLPort;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface BindingHandler {

	public boolean isBindingExtension (String namespace);
	
	public BindingType getBindingType ();
	
	public Element exportBinding (Document doc, WSDLComposition wsdlComposition, WSDLBinding binding);
	
	public Element exportOperation (Document doc, WSDLComposition wsdlComposition, WSDLBinding binding, String operation);
	
	public void exportInput (Element input, WSDLComposition wsdlComposition, WSDLBinding binding, String operation, QNameStringBuilder qname);
	
	public void exportOutput (Element output, WSDLComposition wsdlComposition, WSDLBinding binding, String operation, QNameStringBuilder qname);
	
	public Element exportPort (Document doc, WSDLComposition wsdlComposition, WSDLPort  port);
	
	public BindingSpecific importBinding (WSDLComposition wsdlComposition,  QNameResolver resolver, Element binding);
	
	public void importMethodBinding (WSDLComposition wsdlComposition,  QNameResolver resolver, WSDLBinding wsdlBinding, WSDLMethodBinding operation, Element operationBinding);
	
	public void importPortData (WSDLComposition wsdlComposition,  QNameResolver resolver, WSDLPort wsdlPort, Element port);
}
