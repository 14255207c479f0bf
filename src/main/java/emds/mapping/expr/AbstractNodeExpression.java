/*
 * Base for path steps that select structured nodes. eval yields all matches, and evalToNode picks
 * the first one that passes an optional filter. The default versions call each other, so a
 * subclass must override at least one of them. There are two serialize forms: text for display,
 * where the flag asks for the abbreviated form, and encoder output.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.OneNodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.jaxen.XPath;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractNodeExpression
{
    public abstract void serialize(StringBuilder output, boolean forUser);

    public abstract void serialize(MappingEncoder encoder) throws XMLStreamException;
    
    public NodeIterator eval(StructuredContent source, MappingContext cleanup) throws Exception
    {
        // Wraps the single node found by evalToNode with no filter; that node may be null.
        StructuredNode node = evalToNode(source, cleanup, null);
        return new OneNodeIterator(node);
    }
    public String getShortString()
    {
        return "/";
    }
    @Override
    public String toString()
    {
        StringBuilder txt = new StringBuilder(200);
        serialize(txt,false);
        return txt.toString();
    }
    
    public String toAbbreviatedString()
    {
        StringBuilder txt = new StringBuilder(200);
        serialize(txt,true);
        return txt.toString();
    }

    public StructuredContent evalToContext(StructuredContent source, MappingContext context, XPath filterExpression) throws Exception
    {
        return evalToNode(source, context, filterExpression);
    }

    public StructuredNode evalToNode(StructuredContent source, MappingContext context, XPath filterExpression) throws Exception
    {
        NodeIterator resultset = eval(source, context);
        // The iterator is handed to the context to close later, because this method may return
        // before the iterator is exhausted.
        context.defereClose(resultset);

        StructuredNode resultNode = null;
        int position = 0;
        boolean passed = true;
        while (resultset.hasNext())
        {
            resultNode = resultset.next();
            position++;
            // Positions are 1-based and counted over all nodes, not only over those that pass the
            // filter.
            context.setCurrentPosition(position);

            passed = true;
            if (filterExpression != null)
            {
                filterExpression.setMappingContext(context);
                context.setFilterPos(position);
                // Example: with three nodes where only the second passes, positions 1 and 2 are
                // set and the second node is returned.
                passed = filterExpression.booleanValueOf(resultNode);
            }
            if (passed)
            {
                break;
            }
            // Cleared so that running out of nodes returns null rather than the last node
            // rejected.
            resultNode = null;
        }
        return resultNode;
    }

    protected static void serializeContext(AbstractNodeExpression context, StringBuilder output, boolean abbreviated)
    {
        if (context == null)
            return;
        
        // Null and self contexts add no prefix; any other context is written followed by '/'.
        if (context instanceof SelfNodeExpression)
            return;

        context.serialize(output, abbreviated);
        output.append('/');
    }
    
    protected static boolean compareContext(AbstractNodeExpression context1, AbstractNodeExpression context2)
    {
        // A null context counts as equal to a self context, matching serializeContext, which
        // writes neither.
        if (context1 == null)
            return context2 == null || context2 instanceof SelfNodeExpression;
        if (context2 == null)
            return context1 instanceof SelfNodeExpression;
        
        return context1.equals(context2);
    }
}
