/*
 * A NamedNodeMap view over a TypedElementNode's attributes. It keeps no state of its own: each
 * call is forwarded to the owner element, which stores and checks the attributes.
 */
package emds.mapping.proc.target;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NodeMapImpl implements NamedNodeMap
{
	private TypedElementNode owner;

	public NodeMapImpl(TypedElementNode owner)
	{
		this.owner = owner;
	}

	@Override
	public TypedAttrNode getNamedItem(String tagname)
	{
		return owner.getAttributeNode(tagname);
	}

	@Override
	public TypedAttrNode getNamedItemNS(String namespaceURI, String localName) throws DOMException
	{
		return owner.getAttributeNodeNS(namespaceURI, localName);
	}

	/**
	 * setNamedItem and setNamedItemNS behave the same way: the owner checks the node first, and
	 * the cast then requires a TypedAttrNode.
	 */
	@Override
	public TypedAttrNode setNamedItem(Node arg) throws DOMException
	{
		owner.checkValidAttribute(arg);
		return owner.setAttributeNode((TypedAttrNode) arg);
	}

	@Override
	public TypedAttrNode removeNamedItem(String tagname) throws DOMException
	{
		// The plain name is turned into a QName by the owner, whereas removeNamedItemNS builds its
		// QName directly from namespace and local name.
		QName qname = owner.qualifiedName(tagname);
		return owner.removeAttribute(qname);
	}

	@Override
	public Node item(int index)
	{
		return owner.getAttributeNode(index);
	}

	@Override
	public int getLength()
	{
		return owner.getAttributeCount();
	}

	@Override
	public TypedAttrNode setNamedItemNS(Node arg) throws DOMException
	{
		owner.checkValidAttribute(arg);
		return owner.setAttributeNode((TypedAttrNode) arg);
	}

	@Override
	public TypedAttrNode removeNamedItemNS(String namespaceURI, String localName) throws DOMException
	{
		QName qname = new QName(namespaceURI, localName);
		return owner.removeAttribute(qname);
	}
}
