/*
 * Keeps a lazily created single instance that maps each BindingType to its BindingHandler, filled
 * once by the constructor. Callers either infer a type from a WSDL extension namespace or fetch
 * the handler for a type.
 */
package emds.util.wsdl;

import emds.util.wsdl.xml.BindingHandler;
import emds.util.wsdl.xml.EmptyBindingEmitter;
import emds.util.wsdl.xml.JavaApiBindingEmitter;
import emds.util.wsdl.xml.OrchestraBindingEmitter;
import emds.util.wsdl.xml.SOAPBindingEmitter;

import java.util.HashMap;
import java.util.Map;

public class WSDLBindingFactory {
    
    private static WSDLBindingFactory instance = null;
    
    private Map<BindingType, BindingHandler> handlers = new HashMap<BindingType, BindingHandler>();
    
    public static WSDLBindingFactory getInstance() {
        if (instance == null) {
            instance = new WSDLBindingFactory();
        }
        
        return instance;
    }
    
    private WSDLBindingFactory() {
        registerBindingHandlers();
    }
    
    /**
     * Calling it again replaces each handler with a new instance.
     */
    public void registerBindingHandlers() {
        handlers.put(BindingType.SoapBinding, new SOAPBindingEmitter());
        handlers.put(BindingType.OrchestraService, new OrchestraBindingEmitter());
        handlers.put(BindingType.JavaApiBinding, new JavaApiBindingEmitter());
        handlers.put(BindingType.NotSupportedBinding, new EmptyBindingEmitter());
    }
    
    
    
    /**
     * Asks the handlers in HashMap iteration order and returns the type of the first that claims
     * the namespace; with no match it yields NotSupportedBinding.
     */
    public BindingType inferBindingType(String namespace) {
        
        for (BindingHandler handler:handlers.values()) {
            if (handler.isBindingExtension(namespace)) {
                return handler.getBindingType();
            }
        }
        
        return BindingType.NotSupportedBinding;
    }
    
    /**
     * Unregistered types fall back to the EmptyBindingEmitter stored under NotSupportedBinding, so
     * even a null type gets a handler.
     */
    public BindingHandler lookupHandler(BindingType type) {
        if (handlers.containsKey(type)) {
            return handlers.get(type);
        }
        
        return handlers.get(BindingType.NotSupportedBinding);
    }

}
