/*
 * Reads and writes the SOAP-specific parts of a WSDL document, the binding, operation, body,
 * header and address elements, for SOAP 1.1 and 1.2. On export it takes the namespace and prefix
 * from the binding's SOAPBinding data and builds DOM elements that the caller attaches under the
 * generic WSDL elements. On import it reads those elements back into SOAPBinding,
 * SOAPMethodBinding, SOAPBody, SOAPHeader and SOAPPortData objects. importMethodBinding reads the
 * SOAPBinding that importBinding stored on the WSDLBinding, so the binding must be imported before
 * its operations.
 */
package emds.util.wsdl.xml;

import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.BindingSpecific;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.SOAPBinding;
import emds.util.wsdl.SOAPBody;
import emds.util.wsdl.SOAPHeader;
import emds.util.wsdl.SOAPMethodBinding;
import emds.util.wsdl.SOAPPortData;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLMethodBinding;
import emds.util.wsdl.WSDLPort;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPBindingEmitter implements BindingHandler {


	@Override
	public boolean isBindingExtension(String namespace) {
		// Matches both the SOAP 1.1 and the SOAP 1.2 WSDL extension namespaces, so one handler
		// serves both versions.
		return "http://schemas.xmlsoap.org/wsdl/soap/".equals(namespace) || "http://schemas.xmlsoap.org/wsdl/soap12/".equals(namespace);
	}

	@Override
	public BindingType getBindingType() {
		return BindingType.SoapBinding;
	}

	@Override
	public Element exportBinding(Document doc,  WSDLComposition wsdlComposition,  WSDLBinding binding) {
		SOAPBinding bindingData = (SOAPBinding) binding.getBindingSpecific();
		// The namespace and prefix come from the binding's SOAP version, so a SOAP 1.2 binding
		// gets its elements in the soap12 namespace. Style and transport are written even when
		// they are empty.
		Element soapBinding =  doc.createElementNS(bindingData.getNamespaceVersion() , "binding");
		soapBinding.setPrefix(bindingData.getPrefixVersion());
		soapBinding.setAttribute("style",  bindingData.getDefaultStyle());	
		soapBinding.setAttribute("transport", bindingData.getTransport()); 
		return soapBinding;
	}
	
	@Override
	public Element exportOperation(Document doc,  WSDLComposition wsdlComposition,  WSDLBinding binding, String operation) {
		WSDLMethodBinding bind = binding.findBinding(operation);
		SOAPBinding bindingData = (SOAPBinding) binding.getBindingSpecific();
		Element elemSoapOperation =  doc.createElementNS(bindingData.getNamespaceVersion() , "operation");
		SOAPMethodBinding soapBinding =  (SOAPMethodBinding) bind.getProtocollData();
		elemSoapOperation.setPrefix(bindingData.getPrefixVersion());
		// soapAction and style go through addAttribute, so an empty value read on import is left
		// off instead of being written as an empty attribute.
		addAttribute(elemSoapOperation, "soapAction",  soapBinding.getSoapAction());
		addAttribute(elemSoapOperation, "style",  soapBinding.getStyle());
		return elemSoapOperation;
	}
	
	@Override
	public Element exportPort(Document doc,  WSDLComposition wsdlComposition,  WSDLPort port) {
		WSDLBinding binding = wsdlComposition.lookupBinding(port.getBinding());
		SOAPBinding bindingData = (SOAPBinding) binding.getBindingSpecific();
		Element elemSoapAdress = doc.createElementNS(bindingData.getNamespaceVersion(), "address");
		SOAPPortData soapPort = (SOAPPortData) port.getPortData();
		elemSoapAdress.setPrefix(bindingData.getPrefixVersion());
		elemSoapAdress.setAttribute("location" , soapPort.getServiceURL()); 
		return  elemSoapAdress;
	}
	
	/**
	 * Sets the attribute only when the value is non-null and non-empty, so a missing value and an
	 * empty string both leave the attribute out.
	 */
	public void addAttribute(Element parent, String attribute,  String value) {
		if (value != null && value.length() > 0 ) {
			parent.setAttribute(attribute, value);
		}
	}
	
	private void exportSOAPBody(Document doc, Element parent,  String namespace, String prefix, SOAPBody soapBody)  {
		Element body  = doc.createElementNS(namespace, "body");
		body.setPrefix(prefix);
		addAttribute(body, "use", soapBody.getUse());
		addAttribute(body, "namespace", soapBody.getNamespaceURI());
		// Leaves out encodingStyle when it equals the SOAP encoding URI. importBody fills that URI
		// in when the attribute is missing, so an absent encodingStyle survives a round trip
		// without being written.
		if (soapBody.getEncodingStyle() != null && ! soapBody.getEncodingStyle().equals("http://schemas.xmlsoap.org/soap/encoding/"))
			addAttribute(body, "encodingStyle", soapBody.getEncodingStyle());
		addAttribute(body, "parts", soapBody.getParts());
		parent.appendChild(body);
	}
	
	private void exportHeaders(Document doc, String namespace, String prefix, Element parent, List<SOAPHeader> headers, QNameStringBuilder qname) {
		// A null header list writes nothing; an empty list does the same through the loop.
		if (headers == null)
		  return ;
		for (SOAPHeader  header : headers) {
			Element elementHeader =doc.createElementNS(namespace, "header");
			elementHeader.setPrefix(prefix);
			elementHeader.setAttribute("encodingStyle", header.getEncodingStyle());
			elementHeader.setAttribute("namespace",	 header.getNamespaceURI());
			elementHeader.setAttribute("part", header.getPart());
			elementHeader.setAttribute("use", header.getUse());
			// The message QName is turned into a prefixed string by the caller's
			// QNameStringBuilder, so the prefix matches the ones declared on the exported
			// document.
			elementHeader.setAttribute("message", qname.getStringForQName(header.getMessage()));
			parent.appendChild(elementHeader);
		}
	}
	
	@Override
	public void exportInput(Element input, WSDLComposition wsdlComposition,  WSDLBinding binding, String operation, QNameStringBuilder qname) {
		Document doc = input.getOwnerDocument();
		WSDLMethodBinding bind = binding.findBinding(operation);
		SOAPMethodBinding soapBinding = (SOAPMethodBinding)bind.getProtocollData();
		SOAPBinding bindingData = (SOAPBinding) binding.getBindingSpecific();
		// The parameter is the parent that receives a new wsdl:input element. Headers go into that
		// element first and the body last, so header elements come before the body.
		Element elemInput =doc.createElementNS("http://schemas.xmlsoap.org/wsdl/", "input");
		input.appendChild(elemInput);
		exportHeaders(input.getOwnerDocument(), bindingData.getNamespaceVersion(), bindingData.getPrefixVersion(), elemInput, soapBinding.getInputHeader(), qname);
		exportSOAPBody(input.getOwnerDocument(), elemInput, bindingData.getNamespaceVersion(), bindingData.getPrefixVersion(),  soapBinding.getInput());
	}

	@Override
	public void exportOutput(Element output,  WSDLComposition wsdlComposition, WSDLBinding binding, String operation, QNameStringBuilder qname) {
		Document doc = output.getOwnerDocument();
		WSDLMethodBinding bind = binding.findBinding(operation);
		SOAPMethodBinding soapBinding = (SOAPMethodBinding)bind.getProtocollData();
		SOAPBinding bindingData = (SOAPBinding) binding.getBindingSpecific();
		// Same as exportInput, but with the output headers and output body of the operation.
		Element elemOutut =doc.createElementNS("http://schemas.xmlsoap.org/wsdl/", "output");
		output.appendChild(elemOutut);
		exportHeaders(doc, bindingData.getNamespaceVersion(), bindingData.getPrefixVersion(), elemOutut, soapBinding.getOutputHeader(),qname);
		exportSOAPBody(doc, elemOutut, bindingData.getNamespaceVersion(), bindingData.getPrefixVersion(), soapBinding.getOutput());
	}

	@Override
	public BindingSpecific importBinding(WSDLComposition wsdlComposition, QNameResolver resolver, Element binding) {
		Element elementBinding =  XMLHelper.getFirstChildElement(binding, "binding");
		SOAPBinding soapbinding = new SOAPBinding();
		// A binding child in the soap12 namespace selects SOAP 1.2. Any other namespace, or no
		// binding child at all, falls back to SOAP 1.1.
		if (elementBinding != null && "http://schemas.xmlsoap.org/wsdl/soap12/".equals(elementBinding.getNamespaceURI()))
			soapbinding.setSoapVersion("Soap 1.2");
		else
			soapbinding.setSoapVersion("Soap 1.1");
		// Style and transport stay unset when the element has no binding child.
		if (elementBinding != null) {
			soapbinding.setDefaultStyle(elementBinding.getAttribute("style"));
			soapbinding.setTransport(elementBinding.getAttribute("transport"));
		}
		return soapbinding;
	}
	
	private List<SOAPHeader> readHeaders(Element parent, QNameResolver resolver) {
		List<SOAPHeader> result = new ArrayList<SOAPHeader>();
		// Goes through every sibling header element in document order and returns an empty list
		// when there are none.
		for (Element header = XMLHelper.getFirstChildElement(parent, "header"); 
				 header != null ;			
				 header=XMLHelper.getNextSiblingElement(header, "header")) {
			SOAPHeader header_data = new SOAPHeader();
			header_data.setEncodingStyle(header.getAttribute("encodingStyle"));
			header_data.setNamespaceURI(header.getAttribute("namespace"));
			header_data.setPart(header.getAttribute("part"));
			header_data.setUse(header.getAttribute("use"));
			// The message attribute holds a prefixed name, which the resolver turns into a QName
			// using the header element's namespace context.
			header_data.setMessage( resolver.getFromPrefixToken(header, "message"));
			result.add(header_data);
		}
		return  result;
	}
	
	public SOAPBody importBody(Element bodyElement) {
		SOAPBody body = new SOAPBody();
		// A null element gives an empty SOAPBody with no default encoding style.
		if (bodyElement != null) {
			body.setEncodingStyle(bodyElement.getAttribute("encodingStyle"));
			body.setNamespaceURI(bodyElement.getAttribute("namespace"));
			body.setParts(bodyElement.getAttribute("parts"));
			body.setUse(bodyElement.getAttribute("use"));
			// DOM returns an empty string for a missing attribute, so an absent encodingStyle
			// becomes the SOAP encoding URI here.
			if (body.getEncodingStyle() == null || body.getEncodingStyle().length() == 0)
				body.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		}
		return body;
	}

	@Override
	public void importMethodBinding(WSDLComposition wsdlComposition, QNameResolver resolver, WSDLBinding wsdlBinding,  WSDLMethodBinding operation, Element operationBinding) {
		SOAPBinding soapBinding = (SOAPBinding)wsdlBinding.getBindingSpecific();
		SOAPMethodBinding methodBinding = new SOAPMethodBinding();
		Element soapOperation = XMLHelper.getFirstChildElement(operationBinding, "operation");
		if (soapOperation != null) {
			methodBinding.setSoapAction(soapOperation.getAttribute("soapAction"));
			String style = soapOperation.getAttribute("style");
			// An operation with no style of its own takes the default style from the binding. For
			// example, with style="" and a binding default of "document", the method binding gets
			// "document".
			if (style.isEmpty()) {
				style = soapBinding.getDefaultStyle();
			}
			methodBinding.setStyle(style);
		}
		Element input = XMLHelper.getFirstChildElement(operationBinding, "input");
		// Input and output are read only when present, so a one-way operation leaves the other
		// direction unset. The SOAPMethodBinding is stored on the operation even when no soap
		// operation element was found.
		if (input != null) {
			Element body = XMLHelper.getFirstChildElement(input, "body");
			methodBinding.setInput(importBody(body));
			methodBinding.setInputHeader(readHeaders(input, resolver));
		}
		Element output = XMLHelper.getFirstChildElement(operationBinding, "output");
		if (output != null) {
			Element body = XMLHelper.getFirstChildElement(output, "body");
			methodBinding.setOutput(importBody(body));
			methodBinding.setOutputHeader(readHeaders(output, resolver));
		}
		operation.setProtocollData(methodBinding);
	}

	@Override
	public void importPortData(WSDLComposition wsdlComposition, QNameResolver resolver, WSDLPort wsdlPort, Element port) {
		Element adress = XMLHelper.getFirstChildElement(port, "address");
		// The service address is taken from the location attribute of the first address child of
		// the port.
		wsdlPort.setPortData(new SOAPPortData(adress.getAttribute("location")));
	}
}
