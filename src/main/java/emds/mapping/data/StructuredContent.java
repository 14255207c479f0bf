package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.util.Collection;

import javax.xml.namespace.QName;

/**
 * interface for content in a structured format (XML, database table, ...)
 * 
 *
 */
public interface StructuredContent {

	/**
	 * 
	 * @return iterator over all child nodes
	 */
	public NodeIterator getChildren() throws EpiBaseException;

	/**
	 * 
	 * 
	 * @param elementName
	 * @return iterator over selected child nodes
	 * @throws EpiBaseException
	 */
	public NodeIterator selectChildren(QName elementName) throws EpiBaseException;

	/**
	 * 
	 * @param elementName
	 * @return iterator over selected sibling nodes
	 * @throws EpiBaseException
	 */
	public NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException;
	
	
	/**
	 * 
	 * @param elementName
	 * @param valueType
	 * @param defaultValue
	 * @return value of selected child node
	 * @throws Exception
	 */
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception;
	
	/**
	 * Attribute names of this content only, not of its children.
	 */
	public Collection<QName> getAttributeNames() throws EpiBaseException;
	
	/**
	 * defaultValue is returned when the attribute has no value, as done by the implementations
	 * shown.
	 */
	public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception;
	
	
}
