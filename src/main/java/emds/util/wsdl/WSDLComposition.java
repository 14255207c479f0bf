/*
 * Groups WSDL documents by target namespace and routes every added or looked-up item to the WSDL
 * of its name's namespace. getWSLD creates a WSDL on first use, so lookups also create empty
 * entries for unknown namespaces. The composition also keeps the main document's name and URL,
 * against which relative imports are resolved.
 */
package emds.util.wsdl;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class WSDLComposition {
    
    private Map<String, WSDL> namespaceMap = new HashMap<String, WSDL>();
    private String mainWSDL;
    
    private URL mainURL;

    /**
     * Returns the WSDL for the namespace, creating and storing a new one if absent; a null key is
     * stored like any other.
     */
    public WSDL getWSLD(String namespace) {

        if (!namespaceMap.containsKey(namespace)) {
            namespaceMap.put(namespace, new WSDL(namespace));
        }
        
        return namespaceMap.get(namespace);
    }
    

    public URL getMainURL() {
        return mainURL;
    }



    public void setMainURL(URL mainURL) {
        this.mainURL = mainURL;
    }
    
    
    /**
     * Resolves part against mainURL: with base file:/c:/temp/main.wsdl, types.xsd gives
     * file:/c:/temp/types.xsd, while an absolute URL comes back unchanged. A relative part with no
     * main URL set fails and is wrapped in a TechnicalException.
     */
    public URL prepareImport(String part) throws TechnicalException {
        
        try {
            
            return new URL(mainURL, part);
            
        } catch (MalformedURLException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_url"), e, false);
        }
        
        
    }
    
    public String getMainWSDL() {
        return mainWSDL;
    }



    public void setMainWSDL(String mainWSDL) {
        this.mainWSDL = mainWSDL;
    }



    public WSDL getWSLD(QName name) {
        return getWSLD(name.getNamespaceURI());
    }
    
    
    /**
     * Compares on the argument, so identifier must be non-null; WSDLs without an identifier never
     * match.
     */
    public WSDL getWSDLByID(String identifier) {
        
        for (WSDL wsdl:namespaceMap.values()) {
            if (identifier.equals(wsdl.getIdentifier())) {
                return wsdl;
            }
        }
        
        return null;
    }
    
    public Collection<WSDL> getAllWSDLS() {
        return namespaceMap.values();
    }
    
    
    /**
     * Unlike the other lookups, a missing message raises a ConfigurationException instead of
     * returning null.
     */
    public WSDLMessage lookupMessage(QName messageName) throws EpiBaseException {
        WSDL wsdl = getWSLD(messageName);
        
        WSDLMessage wsdlMessage = wsdl.lookupMessage(messageName);
        
        if (wsdlMessage == null) {
        	String errMsg = String.format("no message %s found in WSDL %s", messageName.toString(), wsdl.getIdentifier());
            throw new ConfigurationException(errMsg);
        }
        
        return wsdlMessage;
    }
    
    public WSDLPortType lookupPortType(QName portType) {
        
        return getWSLD(portType).lookupPortType(portType);
    }
    
    public WSDLBinding lookupBinding(QName bindingName) {
        
        return getWSLD(bindingName).lookupBinding(bindingName);
    }
    

    
    public WSDLService lookupService(QName serviceName) {
        
        return getWSLD(serviceName).lookupService(serviceName);
    }
    
    
    public void add(WSDLService service) {
        getWSLD(service.getName()).add(service);
    }
    
    public void add(WSDLBinding binding) {
        getWSLD(binding.getName()).add(binding);
    }
    
    
    /**
     * Types are routed by the explicit namespace rather than by their own, so WSDLBuilder can
     * collect all schemas in one WSDL.
     */
    public void add(String namespace, WSDLType type) {
        getWSLD(namespace).add(type);
    }

    public void add(WSDLPortType portType) {
        getWSLD(portType.getName()).add(portType);
    }

    public void add(WSDLMessage message) {
        getWSLD(message.getName()).add(message);
    }
    
    public void add(String namespace, WSDLImport theimport) {
        getWSLD(namespace).add(theimport);
    }
    
    /**
     * The getAll methods concatenate the lists of every WSDL in HashMap iteration order, so their
     * order across namespaces is not stable.
     */
    public List<WSDLService> getAllServices() {
        List<WSDLService> services = new ArrayList<WSDLService>();
        
        for (WSDL wsdl:namespaceMap.values()) {
            services.addAll(wsdl.getServices());
        }
        
        return services;
    }
    
    public List<WSDLPortType> getAllPortTypes() {
        List<WSDLPortType> services = new ArrayList<WSDLPortType>();
        
        for (WSDL wsdl:namespaceMap.values()) {
            services.addAll(wsdl.getPortTypes());
        }
        
        return services;
    }
    
    public List<WSDLType> getAllTypes() {
        List<WSDLType> types = new ArrayList<WSDLType>();
        
        for (WSDL wsdl:namespaceMap.values()) {
            types.addAll(wsdl.getTypes());
        }
        
        return types;
    }
    
    public List<WSDLBinding> getAllBindings() {
        List<WSDLBinding> types = new ArrayList<WSDLBinding>();
        
        for (WSDL wsdl:namespaceMap.values()) {
            types.addAll(wsdl.getBindings());
        }
        
        return types;
    }
    
    
    /**
     * Searches types across all WSDLs and returns the first whose namespace equals the argument,
     * or null.
     */
    public WSDLType lookupType(String namespace) {
        
        for (WSDLType types:getAllTypes()) {
            if (namespace.equals(types.getNamespace())) {
                return types;
            }
        }
        
        return null;
    }
    
    /**
     * Prints an absolute http URL resolved against a file URL, which leaves the URL unchanged.
     */
    public static void main(String[] args) throws MalformedURLException, TechnicalException {
        WSDLComposition wsdlcomp = new WSDLComposition();
        File file = new File("c:/temp/hallo");
        
        wsdlcomp.setMainURL(file.toURI().toURL());
        URL url = wsdlcomp.prepareImport("http://hallo:9090/test.xsd");

        System.out.println(url.toString());
        
    }
    
}
