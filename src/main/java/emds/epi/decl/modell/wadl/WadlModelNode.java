package emds.epi.decl.modell.wadl;

import javax.xml.stream.XMLStreamException;

/**
 * Node of the WADL model tree. initTree sets the owner links downward. Leaf nodes report no
 * children and return -1 from addChildNode and removeChild.
 */
public interface WadlModelNode {
	WadlModelNode getChild(int index);

	int getChildCount();

	boolean isLeaf();

	int indexOf(WadlModelNode child);

	void initTree(final WadlModelNode owner);

	WadlModelNode getOwner();

	int removeChild(final WadlModelNode child);

	int addChildNode(WadlModelNode newNode);

	/** Write me out to the given XML stream.
	 * 
	 * @param writer XML stream.
	 * @throws XMLStreamException 
	 */
	void export(final XMLExporter writer) throws XMLStreamException;
}
