/*
 * Implements BindingHandler for bindings with no supported protocol: it matches no namespace,
 * reports NotSupportedBinding, writes bare elements without a namespace on export and reads
 * nothing on import.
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

public class EmptyBindingEmitter implements BindingHandler {

	/**
	 * Returning false for every namespace means this handler never claims an extension element.
	 */
	public boolean isBindingExtension(String namespace) {
		return false;
	}

	public BindingType getBindingType() {
		return BindingType.NotSupportedBinding;
	}

	public Element exportBinding(Document doc, WSDLComposition wsdlComposition,
			WSDLBinding binding) {
		// An empty namespace URI gives an unqualified element named empty; exportOperation and
		// exportPort do the same with emptyOperation and emptyPort.
		Element empty = doc.createElementNS("", "empty");
		return empty;
	}

	public Element exportOperation(Document doc,
			WSDLComposition wsdlComposition, WSDLBinding binding,
			String operation) {
		Element empty = doc.createElementNS("", "emptyOperation");
		return empty;
	}

	/**
	 * Leaves the input element unchanged; exportOutput likewise leaves the output element as it
	 * is.
	 */
	public void exportInput(Element input, WSDLComposition wsdlComposition,
			WSDLBinding binding, String operation, QNameStringBuilder qname) {

	}

	public void exportOutput(Element output, WSDLComposition wsdlComposition,
			WSDLBinding binding, String operation, QNameStringBuilder qname) {

	}

	public Element exportPort(Document doc, WSDLComposition wsdlComposition,
			WSDLPort port) {
		Element empty = doc.createElementNS("", "emptyPort");
		return empty;
	}

	public BindingSpecific importBinding(WSDLComposition wsdlComposition,
			QNameResolver resolver, Element binding) {
		// Callers get null instead of binding-specific data.
		return null;
	}

	public void importMethodBinding(WSDLComposition wsdlComposition,
			QNameResolver resolver, WSDLBinding wsdlBinding,
			WSDLMethodBinding operation, Element operationBinding) {

	}

	public void importPortData(WSDLComposition wsdlComposition,
			QNameResolver resolver, WSDLPort wsdlPort, Element port) {
	}

}
