/*
 * Path step that selects children carrying the element definition's qualified name, either
 * directly from the source or from each node produced by an outer context step. Equality compares
 * the qualified name and the contexts. Text output uses the simple name, with or without the
 * child:: axis.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.FilterNodeIterator2;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.XMLElementDef;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class ChildNodeExpression extends AbstractNodeExpression
{
    private AbstractNodeExpression context;
    private XMLElementDef child;
    
    public ChildNodeExpression(AbstractNodeExpression context, XMLElementDef child)
    {
        this.context = context;
        this.child = child;
    }
    
    public XMLElementDef getElementDef()
    {
        return child;
    }
    
    @Override
    public String getShortString()
    {
        return child.getDisplayName() + '/';
    }
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ChildNodeExpression)
        {
            ChildNodeExpression other = (ChildNodeExpression)obj;
            QName childName = this.child.getName();
            QName otherName = other.child.getName();
            return childName.equals(otherName) && compareContext(this.context, other.context);
        }
        return false;
    }
    
    @Override
    public NodeIterator eval(StructuredContent source, MappingContext cleanup) throws Exception
    {
        if (context != null)
        {
            NodeIterator sourceIterator = context.eval(source, cleanup);
            // With a context, that context's results are filtered by the child name instead of
            // being read from the source.
            return new FilterNodeIterator2(sourceIterator, child.getName());
        } 
        return source.selectChildren(child.getName());
    }

    @Override
    public void serialize(StringBuilder output, boolean abbreviated)
    {
        serializeContext(context, output, abbreviated);
        // Abbreviated output drops the axis: step b under context step a reads a/b instead of
        // child::a/child::b.
        if (!abbreviated)
            output.append("child::");
        output.append(child.getSimpleName());
    }
    
    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        if (context != null)
            context.serialize(encoder);
        
        encoder.writeTextContent("child::");
        encoder.writeName(child.getName());
        // Every encoded step ends with '/', so a nested context's text is followed directly by
        // this step's.
        encoder.writeTextContent("/");
    }

}
