package emds.mapping.jaxen;

import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.expr.MappingContext;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jaxen.BaseXPath;
import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathReader;
import org.jaxen.saxpath.XPathSyntaxException;
import org.jaxen.saxpath.helpers.DefaultXPathHandler;
import org.jaxen.saxpath.helpers.XPathReaderFactory;
import org.jaxen.util.SingletonList;

/**
 * XPath expression evaluated on the source nodes of a mapping. Functions, variables and namespace prefixes
 * are resolved by the {@link MappingContext} set with {@link #setMappingContext} (per thread, since a
 * mapping may run in several threads at once); without one the jaxen defaults apply.
 */
public class XPath extends BaseXPath
{
    private static final long serialVersionUID = 1L;

    private transient ThreadLocal<WeakReference<MappingContext>> mappingContext;


    /**
     * Parses the expression: the longest leading part of the text that is a whole expression, so that a
     * script can read an assignment's expression up to its ';'. {@link #toString()} gives the part parsed.
     *
     * @throws JaxenException if the text does not begin with an expression
     */
    public XPath(String xpathExpr) throws JaxenException
    {
        super(leadingExpression(xpathExpr), new Navigator());
    }


    private static String leadingExpression(String text)
    {
        try
        {
            parse(text);
        }
        catch (XPathSyntaxException e)
        {
            int pos = e.getPosition();
            if (pos > 0 && pos < text.length())
            {
                try
                {
                    parse(text.substring(0, pos));
                    return text.substring(0, pos);
                }
                catch (SAXPathException ignored)
                {
                    // the text is reported as it is
                }
            }
        }
        catch (SAXPathException e)
        {
            // reported by the full parse
        }
        return text;
    }


    private static void parse(String text) throws SAXPathException
    {
        XPathReader reader = XPathReaderFactory.createReader();
        reader.setXPathHandler(new DefaultXPathHandler());
        reader.parse(text);
    }


    private synchronized ThreadLocal<WeakReference<MappingContext>> contextHolder()
    {
        if (mappingContext == null)
        {
            mappingContext = new ThreadLocal<WeakReference<MappingContext>>();
        }
        return mappingContext;
    }


    /**
     * Sets the context that resolves functions, variables and prefixes for the following evaluations in the
     * current thread.
     */
    public void setMappingContext(MappingContext context)
    {
        if (context == null)
        {
            contextHolder().remove();
        }
        else
        {
            contextHolder().set(new WeakReference<MappingContext>(context));
        }
    }


    /**
     * @return the context set for the current thread, or null
     */
    public MappingContext getMappingContext()
    {
        WeakReference<MappingContext> ref = contextHolder().get();
        return ref == null ? null : ref.get();
    }


    private Navigator navigator()
    {
        return (Navigator)getNavigator();
    }


    /**
     * Builds the evaluation context: the source nodes become jaxen nodes, the mapping context resolves
     * functions, variables and prefixes.
     */
    @Override
    protected Context getContext(Object node)
    {
        if (node instanceof Context)
        {
            return (Context)node;
        }
        MappingContext mc = getMappingContext();
        ContextSupport support = mc == null ? getContextSupport() : new ContextSupport(mc, mc, mc, getNavigator());
        Context context = new Context(support);
        if (node instanceof List)
        {
            List<Object> nodes = new ArrayList<Object>();
            for (Object each : (List<?>)node)
            {
                nodes.add(navigator().wrap(each));
            }
            context.setNodeSet(nodes);
        }
        else
        {
            context.setNodeSet(new SingletonList(navigator().wrap(node)));
        }
        return context;
    }


    /**
     * Evaluates the expression on a source node.
     *
     * @return a list of nodes (source nodes for elements, values for attributes and texts), or a
     *         String, Double or Boolean
     */
    public Object evaluate(StructuredNode node) throws JaxenException
    {
        Object result = super.evaluate(node);
        if (result instanceof List)
        {
            List<?> nodes = (List<?>)result;
            List<Object> values = new ArrayList<Object>(nodes.size());
            for (Object each : nodes)
            {
                values.add(navigator().unwrap(each));
            }
            return values;
        }
        return navigator().unwrap(result);
    }


    public String stringValueOf(StructuredNode node) throws JaxenException
    {
        return super.stringValueOf(node);
    }


    public boolean booleanValueOf(StructuredContent node) throws JaxenException
    {
        return super.booleanValueOf(node);
    }


    public Number numberValueOf(StructuredNode node) throws JaxenException
    {
        return super.numberValueOf(node);
    }


    /**
     * @return the value as decimal number, null if it is no number
     */
    public BigDecimal decimalValueOf(StructuredNode node) throws JaxenException
    {
        Context context = getContext(node);
        Object result = selectSingleNodeForContext(context);
        if (result == null)
        {
            return null;
        }
        if (result instanceof Number)
        {
            double value = ((Number)result).doubleValue();
            if (Double.isNaN(value) || Double.isInfinite(value))
            {
                return null;
            }
            return BigDecimal.valueOf(value);
        }
        if (result instanceof Boolean)
        {
            return ((Boolean)result).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = StringFunction.evaluate(result, context.getNavigator()).trim();
        try
        {
            return new BigDecimal(text);
        }
        catch (NumberFormatException e)
        {
            Double number = NumberFunction.evaluate(text, context.getNavigator());
            if (number.isNaN() || number.isInfinite())
            {
                return null;
            }
            return BigDecimal.valueOf(number.doubleValue());
        }
    }


    /**
     * @return the value as integral number (fraction cut off), null if it is no number
     */
    public Long integralValueOf(StructuredNode node) throws JaxenException
    {
        BigDecimal value = decimalValueOf(node);
        return value == null ? null : Long.valueOf(value.longValue());
    }
}
