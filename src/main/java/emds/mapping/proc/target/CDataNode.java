/*
 * A TextNode that presents itself as a CDATA section. It changes only the reported node type and
 * the toString form, and keeps all storage and text operations of TextNode.
 */
package emds.mapping.proc.target;

import org.w3c.dom.CDATASection;

public class CDataNode extends TextNode implements CDATASection
{

	/**
	 * @param parent
	 */
	public CDataNode(TypedElementNode parent)
	{
		super(parent);
	}


	/**
	 * @param parent
	 */
	public CDataNode(TypedElementNode parent, String value)
	{
		super(parent, value);
	}


	/**
	 * @param ownerDocument
	 * @param parent
	 */
	public CDataNode(TypedDocument ownerDocument, TypedElementNode parent, String content)
	{
		super(ownerDocument, parent, content);
	}


	@Override
	public String toString()
	{
		return "CDATA["+value+']';
	}

	@Override
	public short getNodeType()
	{
		return CDATA_SECTION_NODE;
	}

	
}
