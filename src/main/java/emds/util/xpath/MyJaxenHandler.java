/*
 * Extends the Jaxen parse handler so that an XPath expression is checked while it is parsed:
 * variable references, prefixed name steps and function calls are checked against a prefix-to-URI
 * map, the keys of a variable map and a standard XPath function context. Each override first lets
 * the superclass build its part of the expression, then throws UnresolvableException when a
 * reference cannot be resolved.
 */
package emds.util.xpath;

import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.JaxenHandler;
import org.jaxen.UnresolvableException;
import org.jaxen.XPathFunctionContext;

public class MyJaxenHandler extends JaxenHandler {
    private BasicNamespaceContext namespaceContext;
    private Map<String, Parameter> variables;
    private FunctionContext functionContext;

    public MyJaxenHandler(BasicNamespaceContext namespaceContext, Map<String, Parameter> variables) {
        this.namespaceContext = namespaceContext;
        this.variables = variables;
        this.functionContext = new XPathFunctionContext();
    }

    public MyJaxenHandler(List<NamespaceDeclaration> namespaces, Map<String, Parameter> variables) {
        this.namespaceContext = new BasicNamespaceContext();
        // The declaration list is iterated directly, so it must not be null here.
        for (NamespaceDeclaration pair : namespaces) {
            namespaceContext.put(pair.getPrefix(), pair.getNamespaceURI());
        }
        this.variables = variables;
        this.functionContext = new XPathFunctionContext();
    }

    @Override
    public void variableReference(String prefix, String variableName) throws JaxenException {
        super.variableReference(prefix, variableName);
        getXPathFactory().createVariableReferenceExpr(prefix, variableName);
        String namespaceUri = namespaceContext.getNamespaceURI(prefix);

        // Variables in this namespace are accepted without consulting the variable map.
        if ("urn:emds:globalvar".equals(namespaceUri)) {
            return;
        }

        // Any other non-empty namespace URI is rejected, so only namespace-free variables reach
        // the map check.
        if (namespaceUri.length() > 0) {
            throw new UnresolvableException(LocalizedStringRepository.get("description.variable_must_not_have_namespaces"));
        }

        // Only the keys of the map matter here; the Parameter values are not read.
        if (!variables.containsKey(variableName)) {
            throw new UnresolvableException("Variable " + variableName +
                    " is not availabe it this context");
        }
    }

    @Override
    public void startNameStep(int axis, String prefix, String localName) throws JaxenException {
        super.startNameStep(axis, prefix, localName);

        if ("".equals(prefix)) {
            return;
        }
        String uri = namespaceContext.getNamespaceURI(prefix);

        // An empty URI for a non-empty prefix is treated as an unbound prefix.
        if ("".equals(uri)) {
            throw new UnresolvableException("XPath expression uses unbound namespace prefix " +
                    prefix);
        }
    }

    @Override
    public void startFunction(String prefix, String functionName) throws JaxenException {
        super.startFunction(prefix, functionName);
        String namespaceUri = "";
        // Unprefixed functions are looked up with an empty namespace URI.
        if (!"".equals(prefix)) {
            namespaceUri = namespaceContext.getNamespaceURI(prefix);
        }
        // Only checks that the function exists
        functionContext.getFunction(namespaceUri, prefix, functionName);
    }
}
