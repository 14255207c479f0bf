package emds.epi.impl.message.module;

import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.util.xpath.JaxenContext;
import emds.util.xpath.VarContext;

import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;
import org.jaxen.dom.DocumentNavigator;

/**
 * Internal class for creating standard compliant XPath instances. This supports the provisioning of the required information, thereby the mapping to the XPath instance
 * is made transparent and the data context is shared.
 * 
 */
public class XPathHelper
{
    private static String DEFAULT_EMPTY_SCENARIO = "";
    /**
     * These defaults are static and shared by every call to the two-argument overload.
     */
    private static LocalVars DEFAULT_VARS = new LocalVars();
    
    /**
     * Creates an XPath instance for an empty scenario (with empty variables)
     * 
     * @param selector
     *            The XPath expression
     * @param namespaces
     *            Namespaces used by the expression
     * @return the prepared XPath instance
     * @throws JaxenException
     */
    public static BaseXPath initializeXPath(String selector, List<NamespaceDeclaration> namespaces) throws JaxenException
    {
        return XPathHelper.initializeXPath(selector, DEFAULT_VARS, namespaces, DEFAULT_EMPTY_SCENARIO);
    }
    
    public static BaseXPath initializeXPath(String selector, VariableContainer data, List<NamespaceDeclaration> namespaces, String scenario) throws JaxenException
    {
        // The DOM navigator means context nodes must be org.w3c.dom nodes.
        BaseXPath xpath = new BaseXPath(selector, DocumentNavigator.getInstance());
        JaxenContext context = new JaxenContext(new VarContext(data, null), DocumentNavigator.getInstance(), namespaces);
        // Namespace, function and variable contexts all come from one JaxenContext, so they share
        // the same data and namespace declarations.
        xpath.setNamespaceContext(context); xpath.setFunctionContext(context.getFunctionContext()); xpath.setVariableContext(context.getVariableContext());
        return xpath;
    }
}
