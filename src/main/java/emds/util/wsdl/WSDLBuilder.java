/*
 * Turns scenario model objects into a WSDLComposition: service interfaces become request and
 * response messages and port type operations, model bindings become WSDL bindings, and services
 * and ports are added by name. Each call loads referenced model objects through the
 * ProcessScenarioReader and routes the result by namespace into the composition. Message-type
 * parameters also pull their XML schemas in as WSDL types under schemaNamespace, each included
 * schema only once per builder. Calls depend on order: appendPortType must come before
 * appendBinding for that port type, and appendService before appendPort for that service.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.service.Binding;
import emds.epi.decl.service.MethodBinding;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WSDLBuilder {
    
    private ProcessScenarioReader scenarioReader;
    private WSDLComposition wsdlComposition = new WSDLComposition();
    
    /**
     * Namespace of the WSDL that receives every schema type extracted from message parameters.
     */
    private String schemaNamespace = null;
    
    
    public WSDLBuilder(ProcessScenarioReader scenarioReader, String schemaNamespace) {
        this.scenarioReader = scenarioReader;
        this.schemaNamespace = schemaNamespace;
    }
    

    public WSDLComposition getWSDLComposition() {
        return wsdlComposition;
    }


    /**
     * A null list is a no-op; otherwise each referenced interface is appended in turn.
     */
    public void append(String namespace, List<Reference<ServiceInterface>> operations) throws EpiBaseException {
        if (operations == null) {
            return;
        }
        
        for (Reference<ServiceInterface> refServiceInterface:operations) {
            append(namespace, refServiceInterface);
        }
        
    }
    
    public void append(String namespace, Reference<ServiceInterface> refServiceInterface) throws EpiBaseException {
        
        ServiceInterface serviceInterface = scenarioReader.load(refServiceInterface);
        
        WSDLMessage request = null;
        WSDLMessage response = null;
            
        // The request message is always created, named after the interface with a Request suffix;
        // for example, order gives orderRequest in the given namespace. Converting its parameters
        // also registers their schema types.
        request = new WSDLMessage(new QName(namespace, serviceInterface.getName() + "Request"), convertParameters(serviceInterface.getRequestParameters()));
        wsdlComposition.add(request);
            
        // A Response message exists only when the exchange pattern has a response.
        if (serviceInterface.getExchangePattern().hasResponse()) {
            response = new WSDLMessage(new QName(namespace, serviceInterface.getName() + "Response"), convertParameters(serviceInterface.getResponseParameters()));
            wsdlComposition.add(response);
        }
    }
    
    public void appendPortType(QName name, List<Reference<ServiceInterface>> operations) {
        
        if (operations == null) {
            return;
        }
        
        WSDLPortType portType = new WSDLPortType(name);
        
        for (Reference<ServiceInterface> refServiceInterface:operations) {
            
            ServiceInterface serviceInterface = scenarioReader.load(refServiceInterface);
            
            // Each operation references both the Request and the Response name in the port type's
            // namespace, even for patterns without a response; the exchange pattern travels with
            // the operation.
            portType.add(new WSDLOperation(
                serviceInterface.getName(), 
                new QName(name.getNamespaceURI(), serviceInterface.getName() + "Request"),
                new QName(name.getNamespaceURI(), serviceInterface.getName() + "Response"),
                serviceInterface.getExchangePattern()
            ));
            
        }
        
        wsdlComposition.add(portType);
    }
    
    public void appendBindings(QName portType, List<Binding> bindings) throws EpiBaseException {
        if (bindings == null) {
            return;
        }
        
        for (Binding binding:bindings) {
            appendBinding(portType, binding);
        }
    }
    
    /**
     * The port type must already be in the composition, because its lookup result is dereferenced
     * directly.
     */
    public void appendBinding(QName portType, Binding binding) throws EpiBaseException {
        
        WSDLBinding wsdlBinding = new WSDLBinding(
            wsdlComposition.lookupPortType(portType).getName(), 
            binding.getName(), 
            binding.getBindingSpecific(), 
            binding.getBindingType());
        
        // Each method binding becomes a WSDL method binding keyed by the loaded interface's name
        // and carrying its protocol data.
        for (MethodBinding methodBinding:binding.getBindings()) {
            ServiceInterface serviceInterface = scenarioReader.load(methodBinding.getServiceOperation());
            
            WSDLMethodBinding wsdlMethodBinding = new WSDLMethodBinding(serviceInterface.getName(), methodBinding.getProtocollData());
            
            wsdlBinding.add(wsdlMethodBinding);
        }
        
        // The handler for the binding type exports the filled binding before it is registered, so
        // it sees all method bindings.
        BindingHelper.lookupHandler(binding.getBindingType()).exportBinding(scenarioReader, this, wsdlBinding);
        
        wsdlComposition.add(wsdlBinding);
    }
    
    /**
     * Creates an empty service in the WSDL of the service name's namespace; ports are attached
     * later by appendPort.
     */
    public void appendService(QName serviceName, QName portType) {
        WSDLService service = new WSDLService(serviceName);
        
        wsdlComposition.add(service);
    }
    
    public void appendPort(QName serviceName, QName binding, String portName, ProtocollPortData portData) {
        
        WSDLPort port = new WSDLPort(portName, binding);
        port.setPortData(portData);

        // The service must already exist from appendService, since the lookup result is used
        // without a null check.
        wsdlComposition.lookupService(serviceName).add(port);
        
    }


    /**
     * Qualified names of included schemas already added as types, so a schema shared by several
     * message types is exported only once per builder.
     */
    private Set<QName> alreadyExportedSchema = new HashSet<QName>();
    
    /**
     * Only MESSAGE parameters with a message type contribute. The message type's content is
     * parsed, and any included schema is parsed too and added once. Unless the type is imported,
     * the message schema itself is added under schemaNamespace, where WSDL.add merges it with
     * earlier schemas.
     */
    private void extractAndAddTypes(List<Parameter> parameters) throws TechnicalException {
        
        for (Parameter parameter:parameters) {
            if (parameter.getType().equals(PropertyTypes.MESSAGE) && parameter.getMessageType() != null) {
                MessageType messageType = scenarioReader.load(parameter.getMessageType());
                
                try {
                    
                    // One DocumentBuilder parses both the message content and the included schema.
                    DocumentBuilder documentBuilder = XMLHelper.getDocumentBuilder();


                    ByteArrayInputStream input = null;
                    Document docMessage = null;
                    Document docSchema = null;

                    Element elemMessage = null;
                    Element elemSchema = null;
                    
                    input = new ByteArrayInputStream(messageType.getContentBytes());
                    docMessage = documentBuilder.parse(input);
                    elemMessage = docMessage.getDocumentElement();

                    if (messageType.getIncludedSchema() != null) {
                        Reference<XMLSchema> schemaRef = messageType.getIncludedSchema();
                        XMLSchema xmlSchema = scenarioReader.load(schemaRef);
                        input = new ByteArrayInputStream(xmlSchema.getContentBytes());
                        docSchema = documentBuilder.parse(input);
                        elemSchema = docSchema.getDocumentElement();
                        
                        if (!alreadyExportedSchema.contains(xmlSchema.getQualifiedName())) {
                            wsdlComposition.add(schemaNamespace, new WSDLType(docSchema.getDocumentElement()));
                            alreadyExportedSchema.add(xmlSchema.getQualifiedName());
                        }
                    }
                    
                    // Types flagged as imported are not copied into the WSDL; only their included
                    // schema may have been.
                    if (!messageType.isTypeImported()) {
                        
                        
                        // When the message schema shares the included schema's target namespace,
                        // its include is removed and the prefix is cut from the first element's
                        // ref or type.
                        if (elemSchema != null && elemSchema.getAttribute("targetNamespace").equals(elemMessage.getAttribute("targetNamespace"))) {
                            Element include = XMLHelper.getFirstChildElement(elemMessage, "include"); 
                            if (include != null) {
                                elemMessage.removeChild(include);
                            }
                            
                            Element element = XMLHelper.getFirstChildElement(elemMessage, "element");
                            
                            if (element.hasAttribute("ref")) {
                                String value = element.getAttribute("ref");
                                // For example, ref tns:Order becomes Order; without a colon,
                                // indexOf gives -1 and the value stays whole. The element also
                                // gets the root name of the message type as its name.
                                element.setAttribute("ref", value.substring(value.indexOf(":") + 1));
                                element.setAttribute("name", messageType.getMessageTypeRootName().getLocalPart());
                                
                            } else if (element.hasAttribute("type")) {
                                String value = element.getAttribute("type");
                                element.setAttribute("type", value.substring(value.indexOf(":") + 1));
                            }
                        }
                        
                        wsdlComposition.add(schemaNamespace, new WSDLType(elemMessage));
                    }
                    
                } catch (SAXException e) {
                    // Parse and read failures are wrapped in a TechnicalException that names the
                    // message type.
                    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_parse_message_type_{0}", new Object[] {messageType.getName()}), e, false);
                } catch (IOException e) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_message_type_{0}", new Object[] {messageType.getName()}), e, false);
                }
            }
        }
        
    }
    
    /**
     * Registers the schema types of the parameters first, then builds one part per parameter in
     * the order TypeHelper.sortParameters returns.
     */
    public List<WSDLPart> convertParameters(List<Parameter> parameters) throws EpiBaseException {
        
        extractAndAddTypes(parameters);
        
        List<WSDLPart> parts = new ArrayList<WSDLPart>();
        parameters = TypeHelper.sortParameters(parameters);
        
        for (Parameter parameter:parameters) {
            
            if (parameter.getType().equals(PropertyTypes.MESSAGE)) {
                WSDLPart part;
                if (parameter.getMessageType() != null) {
                    MessageType messageType = scenarioReader.load(parameter.getMessageType());
                    
                    String name = parameter.getName();
                    
                    // A type imported without its element gives a part named after the root's
                    // local part and typed by the message type QName, with flag true; otherwise
                    // the part uses the parameter name and the root element name, with flag false.
                    if (messageType.isTypeImported() && !messageType.isElementImported()) {
                        part = new WSDLPart(messageType.getMessageTypeRootName().getLocalPart(), messageType.getMessageTypeQName(), true);
                    } else {
                        part = new WSDLPart(name, messageType.getMessageTypeRootName(), false);
                    }
                } else {
                    // A message parameter with no message type becomes an xsd any part.
                    part = new WSDLPart(parameter.getName(), new QName("http://www.w3.org/2001/XMLSchema", "any"), true);
                }

                parts.add(part);
                
            } else if (parameter.getType() == PropertyTypes.MESSAGELIST) {
                
                // Message lists are not yet supported in WSDL export
                
                
            } else {
                
                // Simple types map into the XML Schema namespace using the type's name, so a type
                // named string yields an xsd string part.
                WSDLPart part = new WSDLPart(
                    parameter.getName(), 
                    new QName("http://www.w3.org/2001/XMLSchema", parameter.getType().getTypename()), 
                    true
                ); 
                
                parts.add(part);
            }

        }
        
        return parts;
        
    }
    
        

}
