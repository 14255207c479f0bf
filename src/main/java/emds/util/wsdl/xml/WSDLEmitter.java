/*
 * Builds a WSDL 1.1 definitions element in a new DOM document from a WSDL description and its
 * WSDLComposition. Message, part, port type and binding references are written as prefix:localName
 * strings, using the prefixes registered in the ExportContext. Binding-specific content is handled
 * by the BindingHandler that WSDLBindingFactory returns for each binding type, and this emitter is
 * passed to the handler so it can format message QNames the same way. The document, context and
 * composition are instance fields set by exportWSDL, so every private export method relies on
 * exportWSDL having started the current export.
 */
package emds.util.wsdl.xml;

import emds.epi.impl.util.XMLHelper;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLBindingFactory;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLImport;
import emds.util.wsdl.WSDLMessage;
import emds.util.wsdl.WSDLOperation;
import emds.util.wsdl.WSDLPart;
import emds.util.wsdl.WSDLPort;
import emds.util.wsdl.WSDLPortType;
import emds.util.wsdl.WSDLService;
import emds.util.wsdl.WSDLType;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDLEmitter implements QNameStringBuilder {
	/**
	 * A new document is created on each exportWSDL call, and every element built afterwards
	 * belongs to it.
	 */
	Document  document;
	/**
	 * Holds the namespace-to-prefix mappings; it is re-initialized at the start of each export.
	 */
	ExportContext context = new ExportContext();
	NamespaceContext namespaceContext;
	/**
	 * Set by exportWSDL and read by export(WSDLPort) to find a port's binding.
	 */
	WSDLComposition wsdlComposition = null; 
	
	public Element exportWSDL(WSDLComposition wsdlComposition, WSDL description, String importUriPrefix){
		this.wsdlComposition = wsdlComposition;
		document = XMLHelper.getDocumentBuilder().newDocument();
		Element wsdl = document.createElement("definitions");
		Element elemTypes = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "types");
		wsdl.setAttribute("xmlns", "http://schemas.xmlsoap.org/wsdl/");
		wsdl.setAttribute("targetNamespace", description.getTargetNamespace());
		// Fixed prefixes are registered first. Each import namespace is then added under a prefix
		// chosen by the context, before anything that may reference it is built.
		context.init();
		context.addURI("tns", description.getTargetNamespace());
		context.addURI( "soap", "http://schemas.xmlsoap.org/wsdl/soap/");
		context.addURI( "soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
		context.addURI( "xsd", "http://www.w3.org/2001/XMLSchema");
		context.addURI("emds", "urn:emds:service");
		for (WSDLImport wsdlImport : description.getImports()) {
			context.addURI( wsdlImport.getNamespace());
			wsdl.appendChild(export(wsdlImport, importUriPrefix));
		}
		// The types element is attached after the import elements, so the imports come first in
		// the output.
		wsdl.appendChild(elemTypes);
		for (WSDLType type : description.getTypes()) {
			elemTypes.appendChild(export(type));
		}
		for (WSDLMessage message : description.getMessages()) {
			wsdl.appendChild(export(message));
		}
		for (WSDLPortType portType : description.getPortTypes()) {
			wsdl.appendChild(export(portType));
		}
		for (WSDLBinding binding : description.getBindings()) {
			wsdl.appendChild(export(wsdlComposition, binding));
		}
		// The collected namespace data is applied to the root after the bindings are built;
		// services are appended after that step.
		context.export(wsdl, document);
		for (WSDLService service: description.getServices()) {
			wsdl.appendChild(export(service));
		}
		return wsdl;
	}
	
	private Element export(WSDLImport wsdlImport, String importUriPrefix){
		Element elemPart =document.createElement("import");
		elemPart.setAttribute("namespace", wsdlImport.getNamespace());
		// The location is a plain concatenation. For example, a prefix of "schemas/" and a uri of
		// "a.xsd" give "schemas/a.xsd".
		elemPart.setAttribute("location", importUriPrefix + wsdlImport.getUri());
		return elemPart;
	}
	
	private Element export( WSDLType type){
		// The schema content belongs to another document, so it is deep-copied into this one
		// before it can be appended.
		Element  schema = (Element)document.importNode(type.getContent(), true);
		return schema;
	}

	  private  Element export(WSDLPart part) {
	      QName type =   part.getTypeElement();	
	     String prefix="";
	     // Only a non-empty namespace gets a prefix. For example, {urn:x}Order with context prefix
	     // ns1 becomes "ns1:Order", while an Order with no namespace stays "Order".
	     if (type.getNamespaceURI() != null &&  type.getNamespaceURI().length() != 0)
	    	 prefix = context.prefix(type.getNamespaceURI())+ ":";
	     	Element elemPart = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "part");
	     	elemPart.setAttribute("name", part.getName());
	     // isType chooses between a type reference and an element reference for the part.
	     if (part.isType()) 
	    	 elemPart.setAttribute("type", prefix + type.getLocalPart());
	     else
	    	 elemPart.setAttribute("element", prefix +  type.getLocalPart());
	     return elemPart;
	   }
	 
	  private Element export(WSDLMessage message){
		  Element elemMessage = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "message");
		  elemMessage.setAttribute("name", message.getName().getLocalPart());
		  for (WSDLPart part: message.getParts()) 
			  elemMessage.appendChild(export(part));
		  return elemMessage;
	  }
	  
	  private Element export(WSDLOperation  operation) {
		  Element elemOperation = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "operation");
		  elemOperation.setAttribute("name", operation.getName());
		  Element elemInput=  document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "input");
		  Element elemOutput=  document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "output");
		  // Both child elements are created, but only the ones the exchange pattern needs are
		  // appended, in the order of that pattern. A pattern not listed produces an operation
		  // with no children.
		  switch (operation.getMep()) {
		  case REQUEST: 
				  elemInput.setAttribute("message", makeQNameRef(operation.getInput()));
				  elemOperation.appendChild(elemInput);
				  break;
		  case REQUEST_RESPONSE: 
				  elemInput.setAttribute("message", makeQNameRef(operation.getInput()));
				  elemOutput.setAttribute("message", makeQNameRef(operation.getOutput()));
				  elemOperation.appendChild(elemInput);
 				  elemOperation.appendChild(elemOutput);
				  break;
		  case NOTIFY:
			  elemOutput.setAttribute("message", makeQNameRef(operation.getInput()));
			  elemOperation.appendChild(elemOutput);
			  break;
		  case SOLICIT_RESPONSE: 
			  elemOutput.setAttribute("message", makeQNameRef(operation.getInput()));
			  elemInput.setAttribute("message", makeQNameRef(operation.getOutput()));
			  elemOperation.appendChild(elemOutput);
 			  elemOperation.appendChild(elemInput);
			  break;
		  default: 
			  break; 
		  }
		  return elemOperation;
	  }
	  
	  private Element export (WSDLPortType portType) {
		  Element elemPortType = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "portType");
		  elemPortType.setAttribute("name", portType.getName().getLocalPart());
		  for (WSDLOperation operation : portType.getOperations()) {
			  elemPortType.appendChild(export(operation));
		  }
		  return elemPortType;
	  }

	  @Override
	  public String getStringForQName(QName ref) {
		 return makeQNameRef(ref);
	  }
	  
	  public String makeQNameRef(QName name) {
		  // With a non-empty prefix the result is prefix:localName, for example "tns:Request".
		  String prefix =  context.prefix(name.getNamespaceURI());
		  if (prefix !=null &&  prefix.length() > 0)
			  return prefix  + ":" + name.getLocalPart();
		  return prefix; 
	  }
	  
	  public String getPrefix(QName name) {
		  return namespaceContext.getNamespaceURI(name.getNamespaceURI());
	  }
	  
	  private Element export(WSDLComposition wsdlComposition, WSDLBinding  binding) {
		  // The handler depends on the binding type, for example the SOAP emitter for a SOAP
		  // binding.
		  BindingHandler sepcific = WSDLBindingFactory.getInstance().lookupHandler(binding.getBindingType());
		  Element elemBinding = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "binding");
		  elemBinding.setAttribute("name", binding.getName().getLocalPart());
		  elemBinding.setAttribute("type", makeQNameRef(binding.getPortType()));
		  elemBinding.appendChild(sepcific.exportBinding(document, wsdlComposition,  binding));
		  // The operations come from the port type the binding refers to. Each port type operation
		  // gets a binding operation, which the handler fills in by operation name.
		  for (WSDLOperation operation : wsdlComposition.lookupPortType(binding.getPortType()).getOperations()) {
			  Element elemOperation = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "operation");
			  elemOperation.setAttribute("name", operation.getName());
			  elemOperation.appendChild(sepcific.exportOperation(document, wsdlComposition,  binding, operation.getName()));

			  // Input and output are added in the same pattern-dependent order as in the port type
			  // export.
			  switch (operation.getMep()){
			  case REQUEST:
				   sepcific.exportInput(elemOperation, wsdlComposition,  binding, operation.getName(), this);
				   break;
			  case REQUEST_RESPONSE:
				   sepcific.exportInput(elemOperation, wsdlComposition,  binding, operation.getName(), this);
				   sepcific.exportOutput(elemOperation, wsdlComposition,  binding, operation.getName(), this);
				  break;
			  case NOTIFY:
				   sepcific.exportOutput(elemOperation, wsdlComposition,  binding, operation.getName(), this);
				   break;
			  case SOLICIT_RESPONSE:
				   sepcific.exportOutput(elemOperation, wsdlComposition,  binding, operation.getName(), this);
				   sepcific.exportInput(elemOperation, wsdlComposition,  binding, operation.getName(), this);
 				  break;	  
			  default: 
				  break;
			  }
			  elemBinding.appendChild(elemOperation);
		  }
		  return elemBinding;
	  }

	  private Element export(WSDLPort port) {
		  // The port's binding is resolved through the composition stored by exportWSDL, and its
		  // type picks the handler that writes the address element.
		  BindingHandler bindingHandler = WSDLBindingFactory.getInstance().lookupHandler( wsdlComposition.lookupBinding(port.getBinding()).getBindingType());
		  Element elemPort = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "port");
		  elemPort.setAttribute("name",port.getName());
		  elemPort.setAttribute("binding", makeQNameRef(port.getBinding()));
		  elemPort.appendChild(bindingHandler.exportPort(document, wsdlComposition, port));
		  return elemPort;
	  }

	  private Element export(WSDLService service) {
		  Element elemService = document.createElementNS("http://schemas.xmlsoap.org/wsdl/", "service");
		  elemService.setAttribute("name",service.getName().getLocalPart());
		  // One port element is added for each port of the service.
		  for (WSDLPort port : service.getPorts())
			  elemService.appendChild(export(port));
		  return elemService;
	  }
}
