/*
 * Parses a WSDL document from a URL into the WSDL model of a shared composition, following imports
 * recursively. readWSDLDocumentFromURL parses the stream and hands the root to readWSDLDocument.
 * That method fetches the WSDL for the document's target namespace, then reads imports, types,
 * messages, port types, bindings and services in that order. Each import is read by a fresh reader
 * that shares the composition and the set of resolved locations, so this reader's own wsdl field
 * is left untouched. Binding details of bindings, operations and ports go to the BindingHandler
 * the factory returns for each binding type.
 */
package emds.util.wsdl.xml;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.communication.URLReader;
import emds.util.wsdl.BindingType;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLBinding;
import emds.util.wsdl.WSDLBindingFactory;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLImport;
import emds.util.wsdl.WSDLMessage;
import emds.util.wsdl.WSDLMethodBinding;
import emds.util.wsdl.WSDLOperation;
import emds.util.wsdl.WSDLPart;
import emds.util.wsdl.WSDLPort;
import emds.util.wsdl.WSDLPortType;
import emds.util.wsdl.WSDLService;
import emds.util.wsdl.WSDLType;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDLReader implements QNameResolver {
	/**
	 * WSDL being filled, set by readWSDLDocument; the read methods and unprefixed-name resolution
	 * use its target namespace, so it must be set before any of them runs.
	 */
	private WSDL wsdl;
	private WSDLComposition wsdlComposition;
	/**
	 * Import locations already read; nested readers share this same set, so each import location
	 * is read at most once across the whole import tree, which also stops import cycles.
	 */
	private Set<String> resolvedLocations = new HashSet<String>();
	
	public WSDLReader(WSDLComposition wsdlComposition) {
		super();
		this.wsdlComposition = wsdlComposition;
	}
	
	private void readWSDLDocument(Element wsdlRoot) throws TechnicalException {
		String targetNamespace = wsdlRoot.getAttribute("targetNamespace");
		wsdl = wsdlComposition.getWSLD(targetNamespace);
    
		// Only the first document read into a composition without a main WSDL is marked as main;
		// documents read after it find the main WSDL already set.
		if(wsdlComposition.getMainWSDL() == null) {
			wsdl.setIdentifier("main");
			wsdlComposition.setMainWSDL("main");
		}
		
		// Imports come first, so imported documents are read before this one; bindings precede
		// services because readPorts looks up each port's binding by QName in the composition.
		readWSDLImports(wsdlRoot);
		readTypes(wsdlRoot);
		readMessages(wsdlRoot);
		readPortType(wsdlRoot);
		readBinding(wsdlRoot);
		readServices(wsdlRoot);
	}
	
	public void readWSDLDocumentFromURL(URL url) throws TechnicalException {
		Document doc = null;
		InputStream in = null;
		
		try {
			// Only the outermost call records the main URL; nested import reads find it already
			// set.
			if(wsdlComposition.getMainURL() == null) wsdlComposition.setMainURL(url);
			in = URLReader.readFromURLWithRedirect(url);
			doc = XMLHelper.getDocumentBuilder().parse(in);
			this.readWSDLDocument(doc.getDocumentElement());
		}
		catch (Exception e) {
			// Any failure, including a TechnicalException from a nested import, is wrapped again
			// here, so an import error arrives nested one level per import depth.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_wsdl_document"), e, false); //$NON-NLS-1$
		}
		finally {
			// Runs on success and on failure alike, closing the stream read from the URL.
			ResourceHelper.close(in);
		}
	}
	
	public void resolveWSDLImport(WSDLImport wsdlImport) throws TechnicalException {
		URL url = this.wsdlComposition.prepareImport(wsdlImport.getUri());
		// Set.add returns false for a location already present, so repeated or cyclic imports are
		// skipped; the check compares URL strings, so differently spelled URLs count as distinct.
		if(!resolvedLocations.add(url.toString())) return;
		// A separate reader is used so that its readWSDLDocument sets its own wsdl field rather
		// than replacing this reader's.
		WSDLReader innerReader = new WSDLReader(this.wsdlComposition);
		innerReader.resolvedLocations = this.resolvedLocations;
		innerReader.readWSDLDocumentFromURL(url);
	}
	
	public void readWSDLImports(Element wsdlRoot) throws TechnicalException {
		Element element = XMLHelper.getFirstChildElement(wsdlRoot, "import");

		// First collects every import element of this document into the WSDL, then resolves them
		// below.
		while (element!=null){
			
			WSDLImport wsdlImport = new WSDLImport(
					element.getAttribute("namespace"), 
					element.getAttribute("location"));
			
			wsdl.add(wsdlImport);
			
			element = XMLHelper.getNextSiblingElement(element, "import");
		}

		// Iterates over a snapshot because the import list may grow while nested documents are
		// read; entries added during the loop are not visited here, and duplicates are dropped by
		// resolveWSDLImport.
		for (WSDLImport wsdlImport : new ArrayList<WSDLImport>(wsdl.getImports())) {
			this.resolveWSDLImport(wsdlImport);
		}
	}
    
	public void readPortType(Element wsdlRoot) {
		Element elementPort = XMLHelper.getFirstChildElement(wsdlRoot, "portType");
		
		while (elementPort!=null){
			
			// Port type names are qualified with this document's target namespace.
			WSDLPortType portType = new WSDLPortType(this.getFormNameToken(elementPort.getAttribute("name")));
			
			this.readOperation(portType, elementPort);
			
			wsdl.add(portType);
			
			
			elementPort = XMLHelper.getNextSiblingElement(elementPort, "portType");
		}    	
	}
	
	public void readMessages(Element wsdlRoot) {
		Element elementMessage = XMLHelper.getFirstChildElement(wsdlRoot, "message");

		while (elementMessage!=null){
			WSDLMessage wsdlMessage = new WSDLMessage(
					this.getFormNameToken(elementMessage.getAttribute("name")),
					this.readWSDLParts(elementMessage));

			wsdl.add(wsdlMessage);

			elementMessage = XMLHelper.getNextSiblingElement(elementMessage, "message");
		}    
	}
	
	/**
	 * Builds one WSDLPart per part child, in document order. A type attribute wins over element
	 * and marks the part as a type reference; with neither, the part gets a null reference and
	 * isType false.
	 */
	public List<WSDLPart> readWSDLParts(Element elemMessage) {
		Element elementPart = XMLHelper.getFirstChildElement(elemMessage,"part");
		List<WSDLPart> parts = new ArrayList<WSDLPart>();
		
		while(elementPart!=null) {
			String name = elementPart.getAttribute("name");
			boolean isType = false;
			QName ref = null;
			if(elementPart.hasAttribute("type")) {
				isType = true;
				ref = getFromPrefixTokenWithNullNS(elementPart, "type");
			}
			else if(elementPart.hasAttribute("element")) {
				isType = false;
				ref = getFromPrefixTokenWithNullNS(elementPart, "element");				
			}			
			parts.add(new WSDLPart(name, ref, isType));							
			elementPart = XMLHelper.getNextSiblingElement(elementPart, "part");			
		} 
		
		return parts;
	}
	
	/**
	 * Input then output gives REQUEST_RESPONSE, input alone REQUEST, output then input
	 * SOLICIT_RESPONSE, output alone NOTIFY; a second message of the same kind as the first counts
	 * as absent. firstMessage must not be null.
	 */
	private ServiceExchangePattern inferExchangePattern(Element firstMessage, Element secondMessage) {
		if(firstMessage.getLocalName().equals("input")) {
			if(secondMessage!=null && secondMessage.getLocalName().equals("output"))
				return ServiceExchangePattern.REQUEST_RESPONSE;
			else
				return ServiceExchangePattern.REQUEST;
		}
		else if(firstMessage.getLocalName().equals("output")) {
			if(secondMessage!=null && secondMessage.getLocalName().equals("input"))
				return ServiceExchangePattern.SOLICIT_RESPONSE;
			else
				return ServiceExchangePattern.NOTIFY;
		}	
		
		return ServiceExchangePattern.NONE;
	}
	
	
	/**
	 * Qualifies a locally declared name with the target namespace of wsdl.
	 */
	private QName getFormNameToken(String localName) {
		return new QName(wsdl.getTargetNamespace(), localName);
	}
	
	
	/* (non-Javadoc)
	 * @see emds.util.wsdl.xml.QNameResolver#getFromPrefixToken(org.w3c.dom.Element, java.lang.String)
	 */
	@Override
	public QName getFromPrefixToken(Element elementPart, String attrname) {
		// Resolves a prefixed value against the namespace declarations in scope at the element:
		// with xmlns:tns="urn:a", "tns:Order" becomes {urn:a}Order, while an unprefixed "Order"
		// takes this document's target namespace.
		String ref = elementPart.getAttribute(attrname);
		int idx = ref.indexOf(':');
		
		// A colon at index 0 is not taken as a prefix separator, so the whole value, colon
		// included, becomes the local part.
		if(idx>0) {
			String prefix = ref.substring(0, idx);
			String local = ref.substring(idx+1);
			// An undeclared prefix yields a null namespace, which the QName constructor turns into
			// no namespace.
			String namespace = elementPart.lookupNamespaceURI(prefix);
			return new QName(namespace,local);
		}
		
		return new QName(wsdl.getTargetNamespace(),ref);
	}
	
	/**
	 * Works like getFromPrefixToken, except that an unprefixed value gets no namespace instead of
	 * the target namespace; used for part type and element references.
	 */
	public QName getFromPrefixTokenWithNullNS(Element elementPart, String attrname) {
		String ref = elementPart.getAttribute(attrname);
		int idx = ref.indexOf(':');
		
		if(idx>0) {
			String prefix = ref.substring(0, idx);
			String local = ref.substring(idx+1);
			String namespace = elementPart.lookupNamespaceURI(prefix);
			return new QName(namespace,local);
		}
		
		return new QName(ref);
	}
	
	/**
	 * Returns the given element or the first following sibling that is an input or output,
	 * skipping others such as documentation or fault; null when none remains or when the start is
	 * null.
	 */
	private Element findNextMessage(Element element) {
		while(element!=null) {
			if(element.getLocalName().equals("input") || element.getLocalName().equals("output"))
				return element;
			
			element = XMLHelper.getNextSiblingElement(element, "*"); //$NON-NLS-1$
		}
		
		return null;
	}    
	
	public void readOperation(WSDLPortType portType, Element port) {
		
		Element element = XMLHelper.getFirstChildElement(port, "operation");
		
		while (element != null) {
			// Each operation must have an input or output child, and the first one found supplies
			// firstMSG. The search for the second starts after it, so input, fault, output gives
			// REQUEST_RESPONSE with the output as nextMSG.
			Element firstType = findNextMessage(XMLHelper.getFirstChildElement(element, "*")); //$NON-NLS-1$
			QName firstMSG = getFromPrefixToken(firstType, "message");
			Element nextType = findNextMessage(XMLHelper.getNextSiblingElement(firstType, "*")); //$NON-NLS-1$
			QName nextMSG = null;
			if(nextType!=null)
				nextMSG = getFromPrefixToken(nextType, "message");
			
			// Operation names stay unqualified, unlike port type and message names.
			WSDLOperation operation = new WSDLOperation(
					element.getAttribute("name"),				
					firstMSG,
					nextMSG,
					inferExchangePattern(firstType, nextType));
			
			portType.add(operation);
			element = XMLHelper.getNextSiblingElement(element, "operation"); //$NON-NLS-1$
		}
	}    

	
	

	/**
	 * The namespace URI of the first child element named binding (such as soap:binding) selects
	 * the binding type; the binding element must have such a child.
	 */
	BindingType inferBindingType(Element binding) {
		Element firstChild = XMLHelper.getFirstChildElement(binding, "binding");
		return WSDLBindingFactory.getInstance().inferBindingType(firstChild.getNamespaceURI());
	}
	
	public void readBinding(Element wsdlRoot) {
		Element elementBinding = XMLHelper.getFirstChildElement(wsdlRoot, "binding");
		
		while(elementBinding!=null) {
			
			String name = elementBinding.getAttribute("name");			
			// The type attribute names the port type; an unprefixed name takes the target
			// namespace.
			QName portType = this.getFromPrefixToken(elementBinding, "type");
			BindingType bindingType = inferBindingType(elementBinding);
			BindingHandler bindingHandler = WSDLBindingFactory.getInstance().lookupHandler(bindingType);
			
			WSDLBinding wsdlBinding =
				new WSDLBinding(portType, getFormNameToken(name), bindingType);
			
			// The handler for this binding type imports the binding-specific data first; each
			// operation is then passed to a handler for the same type in readMethodBindings.
			wsdlBinding.setBindingSpecific(
					bindingHandler.importBinding(wsdlComposition, this, elementBinding));
			
			wsdlBinding.setMethodBindings(
					this.readMethodBindings(bindingType, wsdlBinding, elementBinding));
			
			wsdl.add(wsdlBinding);
			
			elementBinding = XMLHelper.getNextSiblingElement(elementBinding, "binding");
		}
	}  
	
	/**
	 * Creates one WSDLMethodBinding per operation child, named by its name attribute, and lets the
	 * handler for bindingType fill it in from the element.
	 */
	public List<WSDLMethodBinding> readMethodBindings(BindingType bindingType, WSDLBinding wsdlBinding, Element binding) {
		Element elementMethodBinding = XMLHelper.getFirstChildElement(binding, "operation");
		List<WSDLMethodBinding> methBindings = new ArrayList<WSDLMethodBinding>();
		
		while(elementMethodBinding!=null) {
			
			String name = elementMethodBinding.getAttribute("name");			
			BindingHandler bindingHandler = WSDLBindingFactory.getInstance().lookupHandler(bindingType);
			
			WSDLMethodBinding wsdlMethoBinding =
				new WSDLMethodBinding(name);
			
			bindingHandler.importMethodBinding(wsdlComposition, this, wsdlBinding, wsdlMethoBinding, elementMethodBinding);
			
			methBindings.add(wsdlMethoBinding);			
			elementMethodBinding = XMLHelper.getNextSiblingElement(elementMethodBinding, "operation");
		}
		
		return methBindings;
	}	
	
	public void readServices(Element wsdlRoot) {
		Element elementService = XMLHelper.getFirstChildElement(wsdlRoot, "service");
		
		while (elementService!=null){
			String name = elementService.getAttribute("name");		
			
			WSDLService wsdlService = new WSDLService(getFormNameToken(name));
			wsdlService.setPorts(readPorts(elementService));
			
			wsdl.add(wsdlService);
			
			elementService = XMLHelper.getNextSiblingElement(elementService, "service");
		}
	}
	
	public void readTypes(Element wsdlRoot) {
		Element elementType = XMLHelper.getFirstChildElement(wsdlRoot, "types");
		
		// Without a types element nothing is added; only the first types element is read, and each
		// schema child inside it becomes a WSDLType wrapping that schema element.
		if(elementType==null) return;
		
		Element elementSchema = XMLHelper.getFirstChildElement(elementType, "schema");
		
		while (elementSchema != null){
			WSDLType type = new WSDLType(elementSchema);
			wsdl.add(type);			
			elementSchema = XMLHelper.getNextSiblingElement(elementSchema, "schema");
		}
	}	

	/**
	 * Each port's binding QName is looked up in the composition rather than in wsdl, and that
	 * binding's type decides which handler imports the port data.
	 */
	public List<WSDLPort> readPorts(Element service) {
		Element elementPort = XMLHelper.getFirstChildElement(service, "port");
		List<WSDLPort> ports = new ArrayList<WSDLPort>();
		
		while (elementPort!=null){
			
			String name = elementPort.getAttribute("name");			
			QName bindingName = getFromPrefixToken(elementPort, "binding");
			
			WSDLBinding binding = wsdlComposition.lookupBinding(bindingName);
			
			BindingHandler bindingHandler = WSDLBindingFactory.getInstance().lookupHandler(
					binding.getBindingType());
			
			WSDLPort wsdlPort = new WSDLPort(name, bindingName);
			bindingHandler.importPortData(wsdlComposition, this, wsdlPort, elementPort);						
			
			ports.add(wsdlPort);
			elementPort = XMLHelper.getNextSiblingElement(elementPort, "port");
		}    	
		
		return ports;
	}	
}
