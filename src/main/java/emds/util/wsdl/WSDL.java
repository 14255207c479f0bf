/*
 * Holds the pieces of one WSDL document for a single target namespace: services, imports,
 * messages, port types, bindings and schema types. Lookups scan the lists linearly and return the
 * first entry whose name matches, or null. Adding a schema type merges it into an existing type of
 * the same namespace by copying DOM nodes across documents and stripping id attributes, so each
 * namespace keeps one schema. Messages added here get this WSDL as their owner.
 */
package emds.util.wsdl;

import emds.epi.impl.util.XMLHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDL {
    
    /**
     * Optional label set after construction; WSDLComposition.getWSDLByID matches on it.
     */
    private String identifier;

    private String targetNamespace;
    
    private List<WSDLService> services = new ArrayList<WSDLService>();
    private List<WSDLImport> imports = new ArrayList<WSDLImport>();
    private List<WSDLMessage> messages = new ArrayList<WSDLMessage>();
    private List<WSDLPortType> portTypes = new ArrayList<WSDLPortType>();
    private Set<WSDLType> types = new HashSet<WSDLType>();
    
    private List<WSDLBinding> bindings = new ArrayList<WSDLBinding>();
    
    public WSDL(String targetNamespace) {
        this.targetNamespace = targetNamespace;
        
    }
    
    /**
     * Returns true as soon as one type has a null or empty namespace, and false for an empty set.
     */
    public boolean hasTypeWithDefaultNamespace() {
        for (WSDLType type:types) {
            String namespace = type.getNamespace();
            if (namespace != null && !namespace.isEmpty()) {
                continue;
            }
            return true;
        }

        return false;
    }
    

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    
    public String getIdentifier() {
        return identifier;
    }
    
    public String getTargetNamespace() {
        return targetNamespace;
    }
    public List<WSDLImport> getImports() {
        return imports;
    }
    public List<WSDLService> getServices() {
        return services;
    }
    public List<WSDLMessage> getMessages() {
        return messages;
    }
    public List<WSDLPortType> getPortTypes() {
        return portTypes;
    }
    
    public Set<WSDLType> getTypes() {
        return types;
    }

    /**
     * Matches namespaces with equals on the stored type's namespace and returns the first hit or
     * null; add(WSDLType) uses this to find a merge target.
     */
    public WSDLType lookupType(String namespace) {
        for (WSDLType wsdlType:types) {
            if (wsdlType.getNamespace().equals(namespace)) {
                return wsdlType;
            }
        }
        
        return null;
    }
    
    
    
    public WSDLMessage lookupMessage(QName messageName) {
        for (WSDLMessage message:messages) {
            if (message.getName().equals(messageName)) {
                return message;
            }
        }
        
        return null;
    }
    
    public WSDLPortType lookupPortType(QName portTypeName) {
        
        for (WSDLPortType pt:portTypes) {
            if (pt.getName().equals(portTypeName)) {
                return pt;
            }
        }
        return null;
    }
    
    public WSDLBinding lookupBinding(QName bindingName) {
        
        for (WSDLBinding b:bindings) {
            if (b.getName().equals(bindingName)) {
                return b;
            }
        }
        return null;
    }
    

    
    public WSDLService lookupService(QName serviceName) {
        
        for (WSDLService s:services) {
            if (s.getName().equals(serviceName)) {
                return s;
            }
        }
        return null;
    }


    public List<WSDLBinding> getBindings() {
        return bindings;
    }

    public void add(WSDLService service) {
        services.add(service);
    }
    
    public void add(WSDLBinding binding) {
        bindings.add(binding);
    }

    /**
     * Maps each top-level schema child with local name element to its name attribute; other
     * children such as complexType are ignored here. When two elements share a name, only the
     * later one is kept.
     */
    private Map<String, Element> mergeTypes(WSDLType typeCheck) {
        Map<String, Element> typeMap = new HashMap<String, Element>();
        Element schemaRoot = typeCheck.getContent();
        
        Element schemaElement = XMLHelper.getFirstChildElement(schemaRoot, "*");
        while (schemaElement != null) {

            if (schemaElement.getLocalName().equals("element")) {
                typeMap.put(schemaElement.getAttribute("name"), schemaElement);
            }
            
            schemaElement = XMLHelper.getNextSiblingElement(schemaElement, "*");
        }
        
        return typeMap;
    }
    
    /**
     * Strips id from the element and, recursively, from every descendant element; a null element
     * is accepted and ignored.
     */
    private void removeIdAttribute(Element element) {
        if (element == null) {
            return;
        }
        
        if (element.hasAttribute("id")) {
            element.removeAttribute("id");
        }
        
        Element child = XMLHelper.getFirstChildElement(element, "*");
        while (child != null) {
            removeIdAttribute(child);
            child = XMLHelper.getNextSiblingElement(child, "*");
        }
    }
    
    /**
     * Merges by namespace. For example, if the held schema declares elements A and B and the new
     * one declares B, C and a complexType T, then C and T are copied in and B is skipped. Elements
     * are deduplicated by name, while every non-element child is appended without a name check.
     */
    public void add(WSDLType type) {

        WSDLType innerType = lookupType(type.getNamespace());
        
        if (innerType != null) {
            Map<String, Element> innerMap = mergeTypes(innerType);
            Map<String, Element> outMap = mergeTypes(type);

            Element elemInnerSchema = innerType.getContent();
            Document innerDoc = elemInnerSchema.getOwnerDocument();
            
            // Remove all elements that already exists (avoids duplications)
            for (Map.Entry<String, Element> entry:innerMap.entrySet()) {
                outMap.remove(entry.getKey());
            }
            
            // Add all remaining new elements
            for (Map.Entry<String, Element> entry:outMap.entrySet()) {
                // importNode copies the node into the held schema's document, because DOM refuses
                // to append a node owned by another document.
                Element newChild = (Element) innerDoc.importNode(entry.getValue(), true);
                removeIdAttribute(newChild);
                elemInnerSchema.appendChild(newChild);
            }
            
            // Add all other types
            Element schemaElement = XMLHelper.getFirstChildElement(type.getContent(), "*");
            while (schemaElement != null) {

                if (!schemaElement.getLocalName().equals("element")) {
                    Element newChild = (Element) innerDoc.importNode(schemaElement, true);
                    removeIdAttribute(newChild);

                    elemInnerSchema.appendChild(newChild);
                }
                
                schemaElement = XMLHelper.getNextSiblingElement(schemaElement, "*");
            }
        } else {
            // No type exists for this namespace yet, so the given type is kept as is, with its ids
            // removed in place.
            removeIdAttribute(type.getContent());
            
            types.add(type);
        }
    }
    
    public void add(WSDLPortType portType) {
        portTypes.add(portType);
    }

    public void add(WSDLMessage message) {
        // Links the message back to this WSDL before storing it.
        message.setOwner(this);
        messages.add(message);
    }
    
    public void add(WSDLImport theimport) {
        imports.add(theimport);
    }

}
