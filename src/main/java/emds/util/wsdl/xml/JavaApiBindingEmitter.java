/*
 * Reads and writes the WSDL extension elements for bindings that invoke a Java API, all in the
 * urn:emds:wsdl:java namespace with prefix emds. On export it writes a binding marker, an
 * operation element carrying the operation name, and an address element holding the port's class
 * name and creation settings. On import only the port address is read back into a JavaApiPortData;
 * binding and operation import produce nothing.
 */
package emds.util.wsdl.xml;

import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.BindingSpecific;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.JavaApiPortData;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLMethodBinding;
import emds.util.wsdl.WSDLPort;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JavaApiBindingEmitter implements BindingHandler {

	final static String JAVA_API_EXT_NS = "urn:emds:wsdl:java";
	
	public boolean isBindingExtension(String namespace) {
		return JAVA_API_EXT_NS.equals (namespace);
	}

	public BindingType getBindingType() {
		return BindingType.JavaApiBinding;
	}

	public Element exportBinding(Document doc, WSDLComposition wsdlComposition,
			WSDLBinding binding) {
		Element soapBinding = doc.createElementNS(JAVA_API_EXT_NS, "binding");
		soapBinding.setPrefix ("emds");
		soapBinding.setAttribute("style", "java api invocation");
		return soapBinding;
	}

	public Element exportOperation(Document doc,
			WSDLComposition wsdlComposition, WSDLBinding binding,
			String operation) {
		Element elemOperation = doc.createElementNS (JAVA_API_EXT_NS,
				"operation");
		elemOperation.setPrefix ("emds");
		
	    elemOperation.setAttribute("name", operation);
		return elemOperation;

	}
	
	public Element exportPort (Document doc, WSDLComposition wsdlComposition, WSDLPort port) {
    	Element elemOrcAdress = doc.createElementNS (JAVA_API_EXT_NS, "address");
    	// The cast needs the port's data to be a JavaApiPortData; any other type throws
    	// ClassCastException, and null fails on getClassName.
    	JavaApiPortData javaApiPort = (JavaApiPortData)port.getPortData ();
    	elemOrcAdress.setPrefix ("emds");
    	elemOrcAdress.setAttribute ("className", javaApiPort.getClassName ());
    	elemOrcAdress.setAttribute ("createExpression", javaApiPort.getCreateExpression ());
    	// Both creation values are written as text by string concatenation, and importPortData
    	// parses them back with Integer.parseInt.
    	elemOrcAdress.setAttribute ("creationTime", "" + javaApiPort.getCreationTime ());
    	elemOrcAdress.setAttribute ("creationType", "" + javaApiPort.getCreationType ());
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
		// No binding-specific data is built for this protocol.
		return null;
	}

	public void importMethodBinding(WSDLComposition wsdlComposition,
			QNameResolver resolver, WSDLBinding wsdlBinding,
			WSDLMethodBinding operation, Element operationBinding) {
		
	}

	public void importPortData(WSDLComposition wsdlComposition,
			QNameResolver resolver, WSDLPort wsdlPort, Element port) {
	   // A null result here makes the next line throw NullPointerException.
	   Element adress = XMLHelper.getFirstChildElement (port, "address");
	   JavaApiPortData portData = new JavaApiPortData (adress.getAttribute ("className"));
	   portData.setCreateExpression (adress.getAttribute ("createExpression"));
	   // A missing attribute reads as an empty string in DOM, which Integer.parseInt rejects with
	   // NumberFormatException; creationType="2" gives 2.
	   portData.setCreationType (Integer.parseInt (adress.getAttribute ("creationType")));
	   portData.setCreationTime (Integer.parseInt (adress.getAttribute ("creationTime")));
	   wsdlPort.setPortData (portData);
	}

}
