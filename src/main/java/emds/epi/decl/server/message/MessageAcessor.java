package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.expression.XPathExpressionEvaluator;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.LocalVars;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeW3CDOM;
import emds.util.SourcePos;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.xpath.VarContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jaxen.Navigator;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.dom.NamespaceNode;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *
 * This class contains methods for efficient access to message data.
 *
 *
 */
public abstract class MessageAcessor {

    /**
     * Shared by all callers and guarded by locking on the map itself. Entries are never removed,
     * so the map grows with every distinct signature.
     */
    private static HashMap<String, XPathExpressionEvaluator> xpathCache = new HashMap<String, XPathExpressionEvaluator>();

    /**
     *
     * Generate a signature of the expression and all required parameters.
     *
     * @param expression
     * @param targetType
     * @param namespaces
     * @return
     */
    private static String getSignature(String language, String expression, BaseType targetType, List<NamespaceDeclaration> namespaces) {
        // Example: "XPATH", "/a/b", type "string", one declaration p=urn:x gives
        // "XPATH/[/a/b]/string/1/p=urn:x/". A null list and an empty list both give the ".../0/"
        // form. The same declarations in a different order give a different key. A null targetType
        // throws a NullPointerException.
        StringBuffer baseSignature = new StringBuffer();
        baseSignature.append(language);
        baseSignature.append("/[");
        baseSignature.append(expression);
        baseSignature.append("]/");
        baseSignature.append(targetType.getTypename());
        baseSignature.append("/");
        if (namespaces != null) {
            baseSignature.append(namespaces.size());
            baseSignature.append("/");
            for (NamespaceDeclaration decl : namespaces) {
                baseSignature.append(decl.getPrefix());
                baseSignature.append("=");
                baseSignature.append(decl.getNamespaceURI());
                baseSignature.append("/");
            }
        } else {
            baseSignature.append("0/");
        }

        return baseSignature.toString();
    }


    /**
     *
     * Evaluates an expression on a given message.
     *
     * @param message
     * @param expression
     * @param targetType
     * @param namespaces
     * @param vars
     * @return
     * @throws Exception
     */
    public static Object evalXPath(Message message, String expression, BaseType targetType, List<NamespaceDeclaration> namespaces, VariableContainer vars) throws Exception {

        // A null message is evaluated with a null start node.
        Element root = null;
        if (message != null) {
            root = VarContext.getDomContent(message);
        }
        return evalXPath(root, expression, targetType, namespaces, vars);
    }


    /**
     *
     * Evaluates an expression on the root node of a given message<br>. The
     * namespaces declared on the root node are added to the given declarations.
     *
     * @param message
     * @param expression
     * @param targetType
     * @param namespaceDecls as a whitespace separated list Pattern: &lt;prefix&gt;='&lt;ns&gt;'
     * @return
     * @throws Exception
     */
    public static Object evalXPath(Message message, String expression, BaseType targetType, String namespaceDecls) throws Exception {

        // Namespaces declared on the root come first, and the parsed declarations are appended
        // after them.
        Element rootNode = VarContext.getDomContent(message);

        Navigator navigator = DocumentNavigator.getInstance();
        Iterator<NamespaceNode> it = navigator.getNamespaceAxisIterator(rootNode);
        List<NamespaceDeclaration> namespaces = new ArrayList<NamespaceDeclaration>(4);

        while (it.hasNext()) {
            NamespaceNode ns = it.next();
            String prefix = ns.getLocalName();
            String uri = ns.getNodeValue();
            namespaces.add(new NamespaceDeclaration(prefix, uri));
        }

        parseNamespaces(namespaceDecls, namespaces);

        // A fresh LocalVars is used, so no caller variables are visible to the expression.
        return evalXPath(rootNode, expression, targetType, namespaces, new LocalVars());
    }


    /**
     *
     * Evaluates an expression on a given node as root node<br>.
     * The system does not prepare the caller for namespaces.
     *
     * @param structNode
     * @param expression
     * @param targetType
     * @param namespaceDecls as a whitespace separated list Pattern: &lt;prefix&gt;='&lt;ns&gt;'
     * @return
     * @throws Exception
     */
    public static Object evalXPath(StructuredNode structNode, String expression, BaseType targetType, String namespaceDecls) throws Exception {

        // Only W3C DOM nodes are evaluated; any other node type returns null.
        if (structNode instanceof StructuredNodeW3CDOM) {
            Node startNode = ((StructuredNodeW3CDOM)structNode).getInnerNode();

            List<NamespaceDeclaration> namespaces = new ArrayList<NamespaceDeclaration>(4);
            parseNamespaces(namespaceDecls, namespaces);
            return evalXPath(startNode, expression, targetType, namespaces, new LocalVars());
        }
        return null;
    }


    private static Object evalXPath(Node startNode, String expression, BaseType targetType, List<NamespaceDeclaration> namespaces, VariableContainer vars) throws Exception {

        return perpareXPathEvaluator(expression, targetType, namespaces).evaluateOnNode(startNode, vars);
    }


    /**
     *
     * Creates an instance of an XPath evaluator for the assigned specification.
     *
     * @param expression
     * @param targetType
     * @param namespaces
     * @return
     */
    public static XPathExpressionEvaluator perpareXPathEvaluator(String expression, BaseType targetType, List<NamespaceDeclaration> namespaces) throws Exception {

        String signature = getSignature("XPATH", expression, targetType, namespaces);
        XPathExpressionEvaluator xpathEvaluator = null;

        // The lock is not held during compilation. Two threads that miss at the same time may both
        // compile the expression, and the later put replaces the earlier entry.
        synchronized (xpathCache) {
            if (xpathCache.containsKey(signature)) {
                return xpathCache.get(signature);
            }
        }


        ExpressionEvaluatorService expressionEvaluatorService = (ExpressionEvaluatorService) ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);

        ExpressionFactory expressionFactory = expressionEvaluatorService.getExpressionFactory("XPath");


        // Compiled without parameters; variables are supplied at evaluation time through the
        // VariableContainer.
        List<Parameter> parameters = Collections.emptyList();


        xpathEvaluator = (XPathExpressionEvaluator) expressionFactory.compileExpression(null, expression, parameters, targetType, namespaces);

        synchronized (xpathCache) {
            xpathCache.put(signature, xpathEvaluator);
        }

        return xpathEvaluator;
    }


    private static void parseNamespaces(String namespaceDecls, List<NamespaceDeclaration> result) throws SyntaxException {
        // A null or blank string adds nothing.
        if ((namespaceDecls != null) && (namespaceDecls.trim().length() != 0)) {
            SourcePos pos = new SourcePos(namespaceDecls, 1);
            pos.skipSpace();

            // Expects prefix='uri' pairs, e.g. "p='urn:x' q='urn:y'". Parsed pairs are appended to
            // result, and malformed input raises a SyntaxException.
            while (!pos.atEnd()) {
                String prefix = pos.readName();
                pos.expect('=');
                String uri = pos.expectString('\'', "namespace URI");
                result.add(new NamespaceDeclaration(prefix, uri));
            }
        }
    }

}
