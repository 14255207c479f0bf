package emds.mapping.data;

import emds.util.type.SimpleType;

import javax.xml.namespace.QName;

/**
 * node of a structured document like XML
 * 
 * Key information is here the document fragment itself is thought to be
 * the current context:
 * 1) Attribute values are restricted to attributes of this node
 * 2) A value of a node is the value of the node itself. It does not mean
 * the value of a deeper child node.
 * 3) Navigation to a child means the child of this node. It does not mean the found
 * node is a child of a child node and so on.
 * 
 *
 */
public interface StructuredNode extends StructuredContent{

	/**
	 * 
	 * @return parent of this node. <code>null</code> if root node
	 */
	public StructuredNode getParent() throws Exception;

	/**
	 * 
	 * @return (qualified) name of this node
	 */
	public QName getName();
	

	/**
	 * @return TRUE if this node has child nodes
	 */
	public boolean hasChildren() throws Exception;
	
	/**
	 * 
	 * @param valueType
	 * @param defaultValue
	 * @return value of this node
	 * @throws Exception
	 */
	public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception;
}
