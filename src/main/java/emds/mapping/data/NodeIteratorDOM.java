package emds.mapping.data;

import emds.epi.impl.util.XMLHelper;

import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * 
 * can iterate through existing document contents
 * 
 * The iterator only accesses data directly from the document by using
 * DOM.
 */
public class NodeIteratorDOM implements NodeIterator{

	/**
	 * Holds the next element to return; null once the iteration is used up or closed.
	 */
	private Element elemCurrent = null;
	private QName name = null;

	/**
	 * Creates an iterator over all children with given name
	 * @param parent
	 * @param name
	 */
	NodeIteratorDOM(Element parent, QName name)
	{
		// The first child is found at once, so hasNext is only a null check.
		elemCurrent = XMLHelper.getFirstChildElement(parent, name);
		this.name = name;
	}

	/**
	 * Creates an iterator over all children with any name
	 * @param parent
	 */
	NodeIteratorDOM(Element parent)
	{
		// A null name is the "any name" case described above.
		this(parent, null);
	}
	
	@Override
	public boolean hasNext() throws Exception
	{
		return elemCurrent != null;
	}

	@Override
	public StructuredNode next() throws Exception
	{
		if (elemCurrent == null)
			throw new NoSuchElementException("no more children available");

		// Wraps the element in a new node on every call.
		StructuredNodeDom retValue = new StructuredNodeDom(elemCurrent);
		// Later siblings are filtered by the same name as the first child.
		elemCurrent = XMLHelper.getNextSiblingElement(elemCurrent, name);
		return retValue;
	}
	
	public void close(){
		elemCurrent = null;
	}

}
