/*
 * A text leaf of the typed target tree, holding its content as one string. It also serves as a
 * link in the singly linked chain through next that TextNodeList uses for storage. The chain
 * helpers recurse along next and act only on successors, never on the node they are called on, so
 * the list itself must handle its head. All data accessors read or replace value.
 */
package emds.mapping.proc.target;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class TextNode extends TypedXmlNode implements Text
{
	protected String value;
	/**
	 * Next node in the owning TextNodeList's chain; null at the tail.
	 */
	TextNode next;

	/**
	 * @param parent
	 */
	public TextNode(TypedElementNode parent)
	{
		super(parent.getOwnerDocument(), parent);
		value = "";
	}

	/**
	 * @param parent
	 * @param value
	 */
	public TextNode(TypedElementNode parent, String value)
	{
		this(parent);
		this.value = value;
	}

	/**
	 * @param ownerDocument
	 * @param parent
	 */
	public TextNode(TypedDocument ownerDocument, TypedElementNode parent, String content)
	{
		super(ownerDocument, null);
		this.value = content;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.proc.target.TypedXmlNode#cloneNode(boolean)
	 */
	@Override
	public Node cloneNode(boolean deep)
	{
		// The deep flag has no effect, and the copy carries only the value, with no owner
		// document.
		TypedDocument noOwner = null;
		return new TextNode(noOwner, null, value);
	}

	@Override
	public String toString()
	{
		return "TextNode["+value+']';
	}

	@Override
	public short getNodeType()
	{
		return TEXT_NODE;
	}

	/**
	 * Adds a value comparison to the superclass check; value must be non-null here.
	 */
	@Override
	public boolean isEqualNode(Node arg)
	{
		return super.isEqualNode(arg) && value.equals(arg.getTextContent());
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String getNodeValue()
	{
		return value;
	}

	@Override
	public String getTextContent() throws DOMException
	{
		return value;
	}

	@Override
	public void setTextContent(String textContent) throws DOMException
	{
		this.value = textContent;
	}

	@Override
	public void setNodeValue(String nodeValue)
	{
		this.value = nodeValue;
	}

	@Override
	void addStringValue(StringBuilder builder)
	{
		builder.append(value);
	}

	@Override
	public String getNodeName()
    {
        return "#text";
    }

    //
    // Text methods
    //
    
    public String getData() throws DOMException
    {
        return value;
    }

    public void setData(String data) throws DOMException
    {
        value = data;
    }

    public int getLength()
    {
        return value.length();
    }

    public String substringData(int offset, int count) throws DOMException
    {
        return value.substring(offset, offset+count);
    }

    public void appendData(String arg) throws DOMException
    {
        value = value + arg;
    }

    /**
     * Offset 0 prepends; any other offset splits the string. Example: value "abcd", offset 1 and
     * arg "X" give "aXbcd". An offset past the length makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public void insertData(int offset, String arg) throws DOMException
    {
        if (offset == 0) 
        {
            value = arg + value;
        }
        else 
        {
            String left = value.substring(0, offset);
            String right = value.substring(offset);
            value = left + arg + right;
        }
    }

    public void deleteData(int offset, int count) throws DOMException
    {
    }


    public void replaceData(int offset, int count, String arg) throws DOMException
    {
    }

    public Text splitText(int offset) throws DOMException
    {
        return null;
    }

    /**
     * True for an empty or whitespace-only value, since trim strips every character up to and
     * including the space.
     */
    public boolean isElementContentWhitespace()
    {
        return (value.trim().length() == 0);
    }

    public String getWholeText()
    {
        return value;
    }

    /**
     * The parent element performs the replacement; a node without a TypedElementNode parent
     * returns null.
     */
    public Text replaceWholeText(String content)
    {
        if (parent instanceof TypedElementNode)
        {
            TypedElementNode element = parent;
            return element.replaceWholeText(this, content);
        }

        return null;
    }

	/**
	 * Walks to the tail and links node there, so appending to a chain of n nodes takes n steps.
	 */
	void appendNode(TextNode node)
	{
		if (this.next == null)
			this.next = node;
		else
			this.next.appendNode(node);
	}

	/**
	 * Checks only successors and unlinks the first one identical to node; the receiver is never
	 * removed.
	 */
	boolean removeNode(Node node)
	{
		if (next == null)
			return false;

		if (next == node)
		{
			next = next.next;
			return true;
		}

		return next.removeNode(node);
	}

	/**
	 * The index is relative to this node, so 1 means next. Example with chain a→b→c:
	 * a.removeNodeAt(2) recurses to b.removeNodeAt(1), which unlinks and returns c. An index below
	 * 1 or past the end gives null.
	 */
	Node removeNodeAt(int index)
	{
		if (index < 1)
		{
			return null;
		}

		if (next == null)
		{
			return null;
		}

		if (index == 1)
		{
			Node result = next;
			next = next.next;
			return result;
		}

		return next.removeNodeAt(index - 1);
	}

	
}
