/*
 * Walks forward through the following sibling elements of a DOM element, optionally limited to one
 * name, and wraps each in a StructuredNodeDom. The starting element itself is never returned.
 */
package emds.mapping.data;

import emds.epi.impl.util.XMLHelper;

import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * 
 * Iterates over all siblings of an <code>Element</code>
 */
public class NextSiblingIteratorDOM implements NodeIterator {

	private Element elemCurrent = null;
	private QName name = null;

	public NextSiblingIteratorDOM(Element current, QName name)
	{
		this.name = name;
		// Positions on the first qualifying sibling at construction, so hasNext is only a null
		// check.
		elemCurrent = XMLHelper.getNextSiblingElement(current, name);
	}
	
	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#hasNext()
	 */
	public boolean hasNext() throws Exception
	{
		return elemCurrent != null;
	}

	/**
	 * 
	 * @see emds.mapping.data.NodeIterator#next()
	 */
	public StructuredNode next() throws Exception
	{
		if (elemCurrent == null)
			throw new NoSuchElementException("no more children available");

		StructuredNodeDom retValue = new StructuredNodeDom(elemCurrent);
		// Advances before returning, so hasNext reflects what remains afterwards.
		elemCurrent = XMLHelper.getNextSiblingElement(elemCurrent, name);
		return retValue;
	}
	
	public void close() throws Exception
	{
		elemCurrent = null;
	}
}
