package emds.mapping.data;

import org.w3c.dom.Node;

/**
 * gives access to the underlying W3C DOM node of a StructuredNode.
 * 
 *
 */
public interface StructuredNodeW3CDOM extends StructuredNode {

	public Node getInnerNode();	
	
}
