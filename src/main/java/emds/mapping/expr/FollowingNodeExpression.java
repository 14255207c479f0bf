/*
 * Node expression that selects the following siblings of the current source node with a given
 * qualified name, leaving the selection itself to the source content. It renders as a
 * following-sibling axis step, either as plain text or through a mapping encoder.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredContent;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class FollowingNodeExpression extends AbstractNodeExpression {
    private QName name;
    
    public FollowingNodeExpression(QName nodeName) {
        name = nodeName;
    }
    
    /**
     * Two such expressions are equal when their qualified names are equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof FollowingNodeExpression) {
            FollowingNodeExpression other = (FollowingNodeExpression) obj;
            return this.name.equals(other.name);
        }
        else
            return false;
    }

    @Override
    public NodeIterator eval(StructuredContent source, MappingContext cleanup) throws Exception {
        return source.selectNextSiblings(name);
    }

    @Override
    public void serialize(StringBuilder output, boolean abbreviated) {
        output.append("following-sibling::");
        // Only the local part is written, so the namespace of the name does not appear in this
        // form.
        output.append(name.getLocalPart());
    }

    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException {
        encoder.writeTextContent("following-sibling::");
        encoder.writeName(name);
        // The encoded form ends with a path separator, unlike the plain text form.
        encoder.writeTextContent("/");
    }

}
