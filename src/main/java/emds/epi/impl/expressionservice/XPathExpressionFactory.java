/*
 * Parses an XPath expression once with Jaxen on the W3C DOM navigator and wraps it in an
 * XPathEvaluator; a parse failure becomes a SyntaxException. Each evaluation builds a new Jaxen
 * context whose variables come from the variable container and whose namespaces come from the
 * declarations. It sets the context node set to the given node, or to an empty set, evaluates, and
 * converts the raw result to the return type. A node-iterator return type yields the Element nodes
 * of the result; simple types go through the XPath string, boolean and number functions or through
 * JaxenHelper; any other type gets the raw result.
 */
package emds.epi.impl.expressionservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorBase;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.expression.XPathExpressionEvaluator;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.processengine.xpath.JaxenHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeDom;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.xpath.JaxenContext;
import emds.util.xpath.VarContext;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.Navigator;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The "XPath" expression factory: compiles an XPath expression with Jaxen on the W3C DOM; its evaluators read the
 * variables of the container as XPath variables and convert the result to the expression's return type.
 */
public class XPathExpressionFactory implements ExpressionFactory
{
    public ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression,
        List<Parameter> properties, BaseType returnType, List<NamespaceDeclaration> namespaceTable)
        throws EpiBaseException
    {
        try
        {
            // The expression is parsed here, once, and the same BaseXPath is reused for every
            // evaluation.
            return new XPathEvaluator(ownerElement, properties,
                new BaseXPath(expression, DocumentNavigator.getInstance()), returnType, namespaceTable);
        }
        catch (JaxenException e)
        {
            throw new SyntaxException("Invalid XPath expression '" + expression + "': " + e.getMessage());
        }
    }

    /** A compiled XPath expression. */
    static class XPathEvaluator extends ExpressionEvaluatorBase implements XPathExpressionEvaluator
    {
        private final BaseXPath xpath;
        private final BaseType returnType;
        private final List<NamespaceDeclaration> namespaces;

        XPathEvaluator(ScenarioElement ownerElement, List<Parameter> properties, BaseXPath xpath, BaseType returnType,
            List<NamespaceDeclaration> namespaces)
        {
            super(ownerElement, properties);
            this.xpath = xpath;
            this.returnType = returnType;
            this.namespaces = namespaces;
        }

        @Override
        protected Object nativeEvaluateExpression(VariableContainer data) throws Exception
        {
            // Without a node the context node set is empty, so relative paths select nothing and
            // the value comes from variables and functions.
            return evaluateOnNode(null, data);
        }

        public Object evaluateOnNode(Node node, VariableContainer variableMap) throws Exception
        {
            Navigator navigator = DocumentNavigator.getInstance();
            // Variables are resolved through this call's container and the owner element; no state
            // from an earlier evaluation is kept.
            JaxenContext jaxenContext = new JaxenContext(new VarContext(variableMap, ownerElement), navigator, namespaces);
            Context context = jaxenContext.newContext();
            context.setNodeSet(node == null ? Collections.emptyList() : Collections.singletonList(node));
            return convert(xpath.evaluate(context), navigator);
        }

        /** Converts an XPath result to the return type. */
        private Object convert(Object result, Navigator navigator)
        {
            // Checked before the simple types: a list result, or a single result wrapped in a
            // list, is reduced to its Element nodes, so attributes, text and non-node values are
            // dropped.
            if (NodeIterator.class.equals(returnType.getJavaClass()))
            {
                return nodeIterator(result instanceof List ? (List<?>)result : Collections.singletonList(result));
            }
            if (!(returnType instanceof SimpleType))
            {
                return result;
            }
            // String, boolean and number follow XPath conversion rules; e.g. a node set gives the
            // string value of its first node, and an empty set gives "" as a string, false as a
            // boolean and NaN as a double.
            if (returnType == SimpleTypes.STRING)
            {
                return StringFunction.evaluate(result, navigator);
            }
            if (returnType == SimpleTypes.BOOLEAN)
            {
                return BooleanFunction.evaluate(result, navigator);
            }
            if (returnType == SimpleTypes.DOUBLE)
            {
                return NumberFunction.evaluate(result, navigator);
            }
            if (returnType == SimpleTypes.FLOAT)
            {
                // A float goes through the XPath number conversion and is then narrowed from the
                // Double.
                return Float.valueOf(NumberFunction.evaluate(result, navigator).floatValue());
            }
            // The remaining conversions work on a list, so a single non-list result is wrapped
            // before it reaches JaxenHelper.
            List<?> values = result instanceof List ? (List<?>)result : Collections.singletonList(result);
            if (returnType == SimpleTypes.LONG || returnType == SimpleTypes.INT || returnType == SimpleTypes.INTEGER)
            {
                // LONG, INT and INTEGER share one integral conversion and are then cast to the
                // requested type.
                return ((SimpleType)returnType).cast(JaxenHelper.integralValueOf(values, navigator));
            }
            if (returnType == SimpleTypes.DECIMAL)
            {
                return JaxenHelper.decimalValueOf(values, navigator);
            }
            // Any other simple type is cast from the XPath string value. An empty string, as from
            // an empty node set, gives null instead of being cast.
            String text = StringFunction.evaluate(result, navigator);
            return text.length() == 0 ? null : ((SimpleType)returnType).cast(text);
        }

        /** Iterates over the element nodes of an XPath result (node iterator return type). */
        private static NodeIterator nodeIterator(List<?> nodes)
        {
            // The stream filter is lazy, so each Element is wrapped only when next is called;
            // close has nothing to release.
            final Iterator<?> elements = nodes.stream().filter(node -> node instanceof Element).iterator();
            return new NodeIterator()
            {
                public boolean hasNext()
                {
                    return elements.hasNext();
                }

                public StructuredNode next()
                {
                    return new StructuredNodeDom((Element)elements.next());
                }

                public void close()
                {
                }
            };
        }
    }
}
