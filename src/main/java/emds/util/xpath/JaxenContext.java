package emds.util.xpath;

import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.mapping.type.BasicNamespaceContext;

import java.util.List;

import javax.xml.namespace.QName;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionContext;
import org.jaxen.NamespaceContext;
import org.jaxen.Navigator;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;

/**
 * Jaxen global context, with:
 * - constructor with external stored namespaceContext
 * - constructor with navigator
 */
public class JaxenContext implements NamespaceContext  {
    /**
     * Function namespace URI.
     */
    public static final String XPATH_FUNCTION_NS = "http://www.w3.org/2005/xpath-functions";

    /**
     * This single function context is shared by every instance and by every Context created in
     * newContext().
     */
    private static final FunctionContext jaxenFunctionContext = XPathFunctionContext.getInstance();

    private Navigator navigator;
    private BasicNamespaceContext namespaceContext;
    private VariableContext variableContext;

    public JaxenContext(VariableContext variableContext, Navigator navigator,
            List<NamespaceDeclaration> namespaces) {
        this.navigator = navigator;
        this.variableContext = variableContext;
        this.namespaceContext = new BasicNamespaceContext();

        // A null list leaves an empty prefix map.
        if (namespaces != null) {
            for (NamespaceDeclaration pair : namespaces) {
                namespaceContext.put(pair.getPrefix(), pair.getNamespaceURI());
            }
        }
    }

    public JaxenContext(VariableContext variableContext, Navigator navigator,
            BasicNamespaceContext namespaceContext) {
        this.navigator = navigator;
        this.variableContext = variableContext;
        // The given namespace context is stored as it is, so later changes to it are seen by this
        // instance.
        this.namespaceContext = namespaceContext;
    }

    /**
     * Returns the function implementation from the Jaxen function context, throws if the
     * function is unknown.
     */
    public Function getFunction(String namespaceURI, String prefix,
            String localName) throws UnresolvableException {
        Function function = jaxenFunctionContext.getFunction(namespaceURI, prefix, localName);
        if (function == null) {
            // The QName is built only to format the error message.
            QName key = new QName(namespaceURI, localName);
            throw new UnresolvableException("Unknown XPath function " + key);
        }
        return function;
    }

    /**
     * Returns the function context.
     */
    public FunctionContext getFunctionContext() {
        return jaxenFunctionContext;
    }

    /**
     * Returns the Namespace Context for this context.
     */
    public NamespaceContext getNamespaceContext() {
        // Returning this routes prefix lookups through translateNamespacePrefixToUri.
        return this;
    }

    /**
     * Returns the navigator implementation being used.
     */
    public Navigator getNavigator() {
        return navigator;
    }

    /**
     * Sets the navigator implementation to be used.
     */
    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    /**
     * Returns the Variable Context for this context.
     */
    public VariableContext getVariableContext() {
        return variableContext;
    }

    /**
     * @see org.jaxen.VariableContext#getVariableValue(java.lang.String, java.lang.String,
     *      java.lang.String)
     */
    public Object getVariableValue(String namespaceURI, String prefix, String localName)
            throws UnresolvableException {
        return variableContext.getVariableValue(namespaceURI, prefix, localName);
    }

    /**
     * Creates a new local context based on this one.
     */
    public Context newContext() {
        // Each call gives a fresh Context that shares this instance's function context, variable
        // context and navigator.
        return new Context(new org.jaxen.ContextSupport(this, jaxenFunctionContext, variableContext, navigator));
    }

    public String translateNamespacePrefixToUri(String prefix) {
        // In XPath 1.0 an unprefixed name is in no namespace, so the empty prefix never maps to a
        // default URI.
        if ("".equals(prefix)) {
            return null;
        } else {
            return namespaceContext.getNamespaceURI(prefix);
        }
    }
}
