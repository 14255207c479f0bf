/*
 * Holds an XML document as an XMLNode tree under a single root. The tree is either read from a
 * stream with StAX or left empty so it can be built up. Child, attribute and value calls are
 * delegated to the root, so the document behaves like its root element, except that it has no
 * siblings. Equality and hash code depend only on the root tree, not on the name.
 */
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.OrchestraFactoryLoader;
import emds.util.type.SimpleType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * represents an XML document
 * 
 *
 */
public class XMLDocument implements StructuredContent, StructuredValue{
	
	protected XMLNode root;
	/**
	 * Set by the constructor that is used: the root's local part, the file name, or the given
	 * name.
	 */
	private String name;

	/**
	 * reads the document from the stream into the root node
	 * @throws Exception 
	 */
	private void init(InputStream stream) throws Exception{
		BufferedInputStream bis = new BufferedInputStream(stream);
		XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
		XMLStreamReader reader = factory.createXMLStreamReader(bis);
		// Moves to the first start tag; nextTag throws if non-whitespace text comes first.
		reader.nextTag();
		String expectedTagName = root.getLocalname();
		// A null namespace means only the local name is compared, so a root with another local
		// name fails with an XMLStreamException, whatever its namespace.
		reader.require(XMLStreamConstants.START_ELEMENT, null, expectedTagName);
		root.initFrom(reader);
		// Checks that root.initFrom left the reader on the root's own end tag.
		reader.require(XMLStreamConstants.END_ELEMENT, null, expectedTagName);
	}
	
	public XMLDocument(QName rootElementName){
		this.name = rootElementName.getLocalPart();
		this.root = new XMLNode(rootElementName, this);
	}
	
	/**
	 * creates a XML document by reading given file
	 * 
	 * @param file
	 * @param rootElementName
	 * @throws Exception 
	 */
	public XMLDocument(File file, QName rootElementName) throws Exception{
		this.name = file.getName();
		this.root = new XMLNode(rootElementName, this);
		// A missing or empty file yields a document with only an empty root instead of an error.
		if (file.exists() && file.length() > 0){
			FileInputStream fis = new FileInputStream(file);
			try {
				init(fis);
			} finally {
				// The file is closed even when parsing throws.
				fis.close();
			}
		}
	}
	
	/**
	 * The input stream is read to build the tree but is not closed here.
	 */
	public XMLDocument(String name, QName rootElementName, InputStream input) throws Exception{
		this.name = name;
		this.root = new XMLNode(rootElementName, this);
		init(input);		
	}

	
	/**
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return root.hashCode();
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof XMLDocument))
			return false;
		XMLDocument other = (XMLDocument) obj;
		return root.equals(other.root);
	}

	@Override
	public String getRepresentationName(){
		return getClass().getCanonicalName();
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#getChildValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	@Override
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception{
		// Only the first matching child is used; when there is none the result stays null.
		NodeIterator childIterator = selectChildren(elementName);
		Object result = null;
		if (childIterator.hasNext()){
			StructuredNode valueNode = childIterator.next();
			result = valueNode.getNodeValue(valueType, defaultValue);
		}
		childIterator.close();
		return result;
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#getAttributeNames()
	 */
	@Override
	public Collection<QName> getAttributeNames(){
		return root.getAttributeNames();
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#getAttrValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	@Override
	public Object getAttrValue(QName attrName, SimpleType valueType,
			Object defaultValue) throws Exception{
		return root.getAttrValue(attrName, valueType, defaultValue);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#getChildren()
	 */
	@Override
	public NodeIterator getChildren() {
		return root.getChildren();
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#selectChildren(javax.xml.namespace.QName)
	 */
	@Override
	public NodeIterator selectChildren(QName elementName) throws EpiBaseException{
		return root.selectChildren(elementName);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#selectNextSiblings(javax.xml.namespace.QName)
	 */
	@Override
	public NodeIterator selectNextSiblings(QName elementName){
		// A document has no siblings, so the result is always empty.
		return new NullIterator();
	}

	public String getName(){
		return name;
	}
	
	public XMLNode build(QName nodeType){
		// The node belongs to this document but is not attached to the tree.
		return new XMLNode(nodeType, this);
	}

	@Override
	public XMLNode getRoot(){
		return root;
	}

	@Override
	public void close() throws EpiBaseException {
	}

}
