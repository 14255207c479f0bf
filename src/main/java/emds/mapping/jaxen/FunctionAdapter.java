/*
 * Bridges jaxen function calls to mapping functions. call checks the XPath arguments against the
 * function's declared parameters and converts each one with toArgument to its parameter's value
 * type. It then evaluates the function with the mapping context held by the adapter and turns the
 * result back into an XPath value with toXPathValue. Any failure inside the function surfaces to
 * jaxen as a FunctionCallException naming the function. lookupFunction turns an unresolvable name
 * into null instead of an exception.
 */
package emds.mapping.jaxen;

import emds.epi.decl.server.message.Message;
import emds.mapping.AbstractFunction;
import emds.mapping.Parameter;
import emds.mapping.data.StructuredNode;
import emds.mapping.expr.MappingContext;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Collections;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.FunctionContext;
import org.jaxen.UnresolvableException;
import org.jaxen.function.StringFunction;
import org.jaxen.util.SingletonList;

/**
 * Makes a mapping function ({@link AbstractFunction}) callable from XPath expressions: converts the XPath
 * arguments to the parameter types and the result back to an XPath value.
 */
public class FunctionAdapter implements Function
{
    /**
     * Passed to every evaluation of the function, and also used to open the content of a message
     * the function returns.
     */
    private final MappingContext context;
    private final AbstractFunction function;


    public FunctionAdapter(MappingContext context, AbstractFunction function)
    {
        this.context = context;
        this.function = function;
    }


    /**
     * Looks a function up in a jaxen function context.
     *
     * @return the function, or null if the context does not know it
     */
    public static Function lookupFunction(FunctionContext functions, String namespaceURI, String prefix,
        String localName)
    {
        try
        {
            return functions.getFunction(namespaceURI, prefix, localName);
        }
        catch (UnresolvableException e)
        {
            // An unknown function is reported as null, so callers can test for absence without
            // catching UnresolvableException.
            return null;
        }
    }


    @Override
    public Object call(Context xpathContext, List args) throws FunctionCallException
    {
        List<Parameter> parameters = function.getParameters();
        // A null parameter list counts as zero parameters, so any argument at all then fails the
        // count check below.
        int parCount = parameters == null ? 0 : parameters.size();
        // Only too many arguments is an error. Fewer are allowed, and the missing trailing slots
        // stay null; e.g. 3 parameters with 1 argument gives values = [converted, null, null].
        if (args.size() > parCount)
        {
            throw new FunctionCallException(function.getDisplayName() + " takes " + parCount + " arguments, not "
                + args.size());
        }
        org.jaxen.Navigator navigator = xpathContext.getNavigator();
        // Sized to the parameter count rather than the argument count, so the function always
        // receives one slot per declared parameter.
        Object[] values = new Object[parCount];
        for (int index = 0; index < args.size(); index++)
        {
            // parameters.get(index) cannot fail here: index < args.size() <= parCount, and a null
            // parameter list forces zero arguments, so the loop does not run.
            values[index] = toArgument(args.get(index), parameters.get(index).getValueType(), navigator);
        }
        Object result;
        try
        {
            result = function.evalToValue(context, values);
        }
        catch (Exception e)
        {
            // Every exception from the function is wrapped, including runtime ones, with the
            // cause's message appended to the function's display name.
            throw new FunctionCallException("call of " + function.getDisplayName() + " failed: " + e.getMessage(), e);
        }
        return toXPathValue(result);
    }


    /**
     * Converts an XPath value to an argument: nodes to source nodes (for node and message parameters) or to
     * their string values, numbers to text where text is expected.
     */
    private static Object toArgument(Object arg, ArgumentType type, org.jaxen.Navigator navigator)
    {
        // Node sets arrive from jaxen as Lists.
        if (arg instanceof List)
        {
            List<?> nodes = (List<?>)arg;
            if (nodes.isEmpty())
            {
                // An empty node set becomes a null argument whatever the parameter type.
                return null;
            }
            // Node and message parameters take only the first node of the set. An ElementNode is
            // unwrapped to its source node; other nodes are passed as they are.
            if (!(type instanceof SimpleType))
            {
                Object first = nodes.get(0);
                return first instanceof ElementNode ? ((ElementNode)first).getNode() : first;
            }
            // Simple-typed parameters get the XPath string value of the node set rather than the
            // nodes.
            return StringFunction.evaluate(arg, navigator);
        }
        if (arg instanceof ElementNode)
        {
            if (!(type instanceof SimpleType))
            {
                return ((ElementNode)arg).getNode();
            }
            return StringFunction.evaluate(arg, navigator);
        }
        // A number passed to a STRING parameter is turned into XPath number text, so 3.0 arrives
        // as "3". Every other value, such as a Double for a numeric parameter or a Boolean, is
        // passed unchanged.
        if (arg instanceof Double && type == SimpleTypes.STRING)
        {
            return StringFunction.evaluate(arg, navigator);
        }
        return arg;
    }


    /**
     * Converts a function result to an XPath value (null becomes the empty node set).
     */
    private Object toXPathValue(Object result) throws FunctionCallException
    {
        if (result == null)
        {
            // A null result becomes the empty node set, so in XPath it tests as false and has the
            // string value "".
            return Collections.EMPTY_LIST;
        }
        if (result instanceof String || result instanceof Boolean || result instanceof Double)
        {
            return result;
        }
        // Other numbers (Integer, Long, BigDecimal…) are widened to Double, XPath's only number
        // type; e.g. Long 7 becomes 7.0. Very large or precise values may be rounded.
        if (result instanceof Number)
        {
            return Double.valueOf(((Number)result).doubleValue());
        }
        if (result instanceof StructuredNode)
        {
            // A single source node is returned as a one-node node set of its jaxen element node.
            return new SingletonList(new ElementNode((StructuredNode)result));
        }
        if (result instanceof Message)
        {
            try
            {
                // A returned message is opened to its content through the mapping context, and
                // that content becomes a one-node node set.
                return new SingletonList(new ElementNode(context.getOrOpenContent((Message)result)));
            }
            catch (Exception e)
            {
                throw new FunctionCallException("cannot open the content of the message returned by "
                    + function.getDisplayName(), e);
            }
        }
        if (result instanceof List)
        {
            // Lists are handed to jaxen as they are, without wrapping their elements.
            return result;
        }
        // Any other type falls back to its toString text.
        return result.toString();
    }


    @Override
    public String toString()
    {
        return "FunctionAdapter[" + function + "]";
    }
}
