/*
 * Child list for elements whose content is text only. It keeps TextNode and CDataNode children in
 * a singly linked chain starting at first, and index, length and content lookups walk that chain
 * with TextNodeIterator. Element children are never accepted: the typed-element methods throw
 * DOMException and collectChildElements adds nothing. append, insert and copyFrom create new nodes
 * owned by parent instead of linking the given node, so indexOf, contains and remove by node only
 * match nodes obtained from this list.
 */
package emds.mapping.proc.target;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextNodeList implements NodeListInterface
{
    private final TypedElementNode parent;
    TextNode first;

	public TextNodeList(TypedElementNode parent)
	{
		this.parent = parent;
	}

	/**
	 * A linear walk; a negative or too-large index returns null.
	 */
	@Override
	public Node item(int index)
	{
		if (index < 0)
			return null;

        int idx = -1;
		for (Node node : this)
		{
            if (index == ++idx)
                return node;
		}
		return null;
	}

	@Override
	public int getLength()
	{
		int len = 0;
		for (Node node : this)
		{
            len++;
		}
		return len;
	}

	@Override
	public Iterator<Node> iterator()
	{
		return new TextNodeIterator(this);
	}

	@Override
	public void collectChildElements(List<Element> result, String namespace, String localName)
	{
	}

	@Override
	public String getTextContent()
	{
		StringBuilder builder = new StringBuilder();
		for (Node node : this)
		{
			builder.append(node.getTextContent());
		}
		return builder.toString();
	}

	/**
	 * Replaces the whole chain with at most one TextNode; null or empty content leaves no
	 * children.
	 */
	@Override
	public void setTextContent(String content)
	{
		if (content != null && content.length() > 0)
			first = new TextNode(parent, content);
		else
			first = null;
	}

	@Override
	public void appendText(String content)
	{
		TextNode newNode = new TextNode(parent, content);
		if (first == null)
			first = newNode;
		else
			first.appendNode(newNode);
	}

	@Override
	public void appendCData(String content)
	{
		CDataNode newNode = new CDataNode(parent, content);
		if (first == null)
			first = newNode;
		else
			first.appendNode(newNode);
	}

	private void prependText(String content)
	{
		TextNode newNode = new TextNode(parent, content);
		if (first != null)
			newNode.appendNode(first);
		first = newNode;
	}

	private void checkNode(Node node) throws DOMException
	{
		if (node.getNodeType() != Node.TEXT_NODE && node.getNodeType() != Node.CDATA_SECTION_NODE)
		 	throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "only text nodes are allowed here");
	}

	@Override
	public void append(Node node) throws DOMException
	{
		int nodeType = node.getNodeType();
		switch (nodeType)
		{
		case Node.TEXT_NODE:
		{
			String text = ((Text)node).getTextContent();
			appendText(text);
			break;
		}
		case Node.CDATA_SECTION_NODE:
		{
			String content = ((Text)node).getTextContent();
			appendCData(content);
			break;
		}
		default:
		 	throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "only text nodes are allowed here");
		}
	}

	/**
	 * Index 0 or an empty list puts the node first, and a negative index appends it. Otherwise it
	 * is linked after the node at index-1, and an index past the end appends. Example with chain
	 * a→b: index 1 links the node between a and b, while index 5 stops at b and links after it.
	 */
	@Override
	public void insert(int index, Node node) throws DOMException
	{
		checkNode(node);
		String content = ((Text)node).getTextContent();
		TextNode newNode = node.getNodeType() == Node.CDATA_SECTION_NODE
			? new CDataNode(parent, content) : new TextNode(parent, content);
		if (index == 0 || first == null)
		{
			if (first != null)
				newNode.appendNode(first);
			first = newNode;
		}
		else if (index < 0)
			first.appendNode(newNode);
		else
		{
			TextNode prev = first;
			for (int i = 1; i < index && prev.next != null; i++)
				prev = prev.next;
			newNode.next = prev.next;
			prev.next = newNode;
		}
	}

	/**
	 * The head is unlinked here because removeNodeAt removes only successors; other indexes are
	 * counted from first, and an index out of range returns null.
	 */
	@Override
	public Node remove(int index)
	{
		if (first == null)
			return null;

		if (index < 0)
			return null;

		if (index == 0)
		{
			Node result = first;
			first = first.next;
			return result;
		}

		return first.removeNodeAt(index);
	}

	@Override
	public boolean remove(Node node)
	{
		if (first == null)
			return false;

		// The head is matched by identity here; later nodes are searched through the chain.
		if (first == node)
		{
			first = first.next;
			return true;
		}

		return first.removeNode(node);
	}

	@Override
	public void clear()
	{
		first = null;
	}

	@Override
	public int indexOf(Node node)
	{
        int index = -1;
		for (Node src : this)
		{
            index++;
			if (node == src)
			{
				return index;
			}
		}
        
        return -1;
	}

	@Override
	public boolean contains(Node node)
	{
		return indexOf(node) >= 0;
	}

	@Override
	public TypedElementNode appendTypedElement(String namespace, String localName) throws DOMException
	{
		throw new DOMException(DOMException.VALIDATION_ERR, "text node can not contain element "+localName);
	}

	@Override
	public TypedElementNode insertTypedElement(String namespace, String localName) throws DOMException
	{
		throw new DOMException(DOMException.VALIDATION_ERR, "text node can not contain element "+localName);
	}

	/**
	 * Each source node is cloned and then re-created by append, so the chain shares no nodes with
	 * source.
	 */
	public void copyFrom(TextNodeList source)
	{
		clear();
		for (Node src : source)
		{
			Node copy = src.cloneNode(false);
			append(copy);
		}
	}
}
