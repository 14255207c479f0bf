/*
 * Wraps a PathExpression as a visible leaf of a mapping expression. It passes type, attribute,
 * text and evaluation through to the wrapped path, and it can also carry an XPath filter together
 * with that filter's source text and namespace context. The filter is attached after construction
 * through setFilterExpression. hasFilter looks only at whether the filter text is non-empty, and
 * evaluation, cloning and serialization all branch on that text rather than on the compiled XPath.
 * Serialization writes a pathExpr element holding the source attribute id and an optional filter
 * child; local paths write nothing.
 */
package emds.mapping.expr;

import emds.mapping.Assignment;
import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.jaxen.XPath;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.ValueDef;
import emds.ngraph.model.nodes.TextModel;
import emds.util.type.SimpleType;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

public final class InternalPathExpression extends TextModel implements VisibleExpression
{
    private final PathExpression path;
    private String filterText;
    private BasicNamespaceContext expressionNamespaces;
    /**
     * Null until setFilterExpression is called, and handed to the path at every evaluation whether
     * or not hasFilter is true.
     */
    private XPath filterExpression;
    

    public InternalPathExpression(PathExpression path) {
        this.path = path;
    }

    /**
     * The text, compiled XPath and namespaces are stored together as given. Passing null or empty
     * text makes hasFilter false, but the compiled XPath stays stored and is still passed to the
     * path.
     */
    public void setFilterExpression(String filterText,XPath filterExpression,
                                                                 BasicNamespaceContext expressionNamespaces)
    {
        this.filterExpression = filterExpression;
        this.filterText = filterText;
        this.expressionNamespaces = expressionNamespaces;
    }
    
    public boolean isLocal() {
        return path.isLocal();
    }
    
    @Override
    public InternalPathExpression makeClone() {
        PathExpression path2 = path.makeClone();
        
        InternalPathExpression result = new InternalPathExpression(path2);
        // The filter is carried over only when its text is non-empty. The clone receives the same
        // XPath and namespace objects, while the path itself is cloned.
        if (hasFilter())
            result.setFilterExpression(filterText,filterExpression,expressionNamespaces);
        return result;
    }
    
    @Override
    public SimpleType getType() {
        return path.getType();
    }
    
    public String getPathText() {
        return path.toString();
    }

    public AttributeDef getAttributeDef() {
        return path.getAttributeDef();
    }
    
    public BasicNamespaceContext getExpressionNamespaces() {
        return expressionNamespaces;
    }

    public String getFilterText() {
        return filterText;
    }

    public boolean hasFilter() {
        return (filterText != null) && (filterText.length() > 0);
    }

    @Override
    public final String getTextContent() {
        return getPathText();
    }

    @Override
    public String getDisplayName()
    {
        AbstractNodeExpression contextExpr = path.getContextExpr();
        // A self path is shown as the context's short string followed by a dot. Any other path
        // appends the simple name of its attribute.
        if (path instanceof SelfPathExpression)
            return contextExpr.getShortString() + '.' ;
        else
            return contextExpr.getShortString() + getAttributeDef().getSimpleName();
    }
    
    @Override
    public ValueDef getTargetOfArgument(Expression argExpr)
    {
        return null;
    }
    
    @Override
    public void logArgumentAssignments()
    {
        // no arguments
    }

    @Override
    public Collection<Assignment> getArgumentAssignments() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public String getHumanReadableInfo()
    {
        return getPathText();
    }

    @Override
    public Object evalToValue(StructuredContent source,MappingContext context) throws Exception
    {
        if (hasFilter())
        {
            // Namespaces are installed only for a filtered path. An unfiltered path leaves the
            // context's current namespace context in place.
            context.setNamespaceContext(expressionNamespaces);
        }
        return path.evalToValue(source,context,filterExpression);
    }

    @Override
    public void getSourceAttributes(Set<AttributeDef> result)
    {
        if (path != null)
            result.add(path.getAttributeDef());
    }

    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        // Local paths produce no element at all, not even an empty one.
        if (isLocal())
            return;
        // A false result from startExpression stops here, before any attribute is written or
        // endElement is called.
        if (! encoder.startExpression("pathExpr",this))
            return;
        encoder.writeAttribute("sourceAttr",getAttributeDef().getId());
        if (hasFilter())
            serializeFilter(encoder);
        encoder.endElement();
    }
    

    /**
     * Called while the pathExpr element is still open, so the filter element nests inside it. It
     * holds the namespace declarations first and the filter text after them.
     */
    public void serializeFilter(MappingEncoder encoder) throws XMLStreamException
    {
        encoder.startElement("filter");
        
        encoder.writeNamespaces(getExpressionNamespaces());
        encoder.writeTextContent(filterText);
        encoder.endElement();
    }

}
