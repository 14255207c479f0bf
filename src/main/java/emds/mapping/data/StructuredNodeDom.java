/*
 * Adapts one DOM Element to StructuredNode. Attribute and child values are read straight from the
 * DOM and converted with SimpleType.cast. Navigation returns new wrappers or DOM-backed iterators:
 * NodeIteratorDOM for children and NextSiblingIteratorDOM for siblings. The wrapped element is the
 * only state, so several wrappers may stand for the same element. getInnerNode exposes that
 * element to callers that need the DOM directly.
 */
package emds.mapping.data;

import emds.epi.impl.util.XMLHelper;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * provides access to content represented within a W3cDom document
 * 
 * 
 */
public class StructuredNodeDom implements StructuredNodeW3CDOM {

	private final Element element;
	
	public StructuredNodeDom(Element element){
		this.element = element;
	}
	
	/**
	 * 
	 * @return encapsulated XML Element
	 */
	public Element getElement(){
		return this.element;
	}
	
	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#getAttributeNames()
	 */
	@Override
	public Collection<QName> getAttributeNames() {
		ArrayList<QName> result = new ArrayList<QName>();
		NamedNodeMap attrs = element.getAttributes();
		int len = attrs.getLength();
		for(int idx= 0; idx < len; ++idx){
			Attr attr = (Attr) attrs.item(idx);
			String localName = attr.getLocalName();
			String prefix = attr.getPrefix();
			String namespace = attr.getNamespaceURI();
			// Attributes created without namespace support have no local name, so the full name is
			// used. A null prefix becomes "" because QName rejects a null prefix.
			if (localName == null)
				localName = attr.getName();
			if (prefix == null)
				prefix = ""; 
			result.add(new QName(namespace, localName, prefix));
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#getAttrValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	@Override
	public Object getAttrValue(QName attrName, SimpleType valueType,
			Object defaultValue) throws Exception {
		String namespaceURI = attrName.getNamespaceURI();
		// The empty URI is mapped to null, which DOM getAttributeNS uses for "no namespace".
		if (namespaceURI.equals(""))
			namespaceURI = null;
		String strValue = element.getAttributeNS(namespaceURI, attrName.getLocalPart());
		// getAttributeNS returns "" for a missing attribute, so a missing and an empty attribute
		// both yield defaultValue, which may itself be null.
		if (strValue.length() == 0)
			return defaultValue;
		return valueType.cast(strValue);
	}

	/**
	 * 
	 * @see emds.mapping.data.StructuredContent#getChildValue(javax.xml.namespace.QName, emds.util.type.SimpleType, java.lang.Object)
	 */
	@Override
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception
	{
		// Returns null when no such child exists. Empty content yields defaultValue only when one
		// is given: <A/> with default 0 gives 0, while with a null default valueType.cast("") is
		// returned.
		String value = XMLHelper.getChildAndContent(element, elementName);
		if (value != null){
			if (defaultValue != null && value.length() == 0)
				return defaultValue;
			return valueType.cast(value);
		}
		return null;
	}
	
	/**
	 * 
	 * @see StructuredNode#getName()
	 */
	@Override
	public QName getName(){
		return XMLHelper.getQName(element);
	}
	

	/**
	 * 
	 * @see emds.mapping.data.StructuredNode#getNodeValue(emds.util.type.SimpleType, java.lang.Object)
	 */
	@Override
	public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception {
		String value = XMLHelper.getTextContent(element);
		if (value != null){
			if (defaultValue != null && value.length() == 0)
				return defaultValue;
			// Unlike getChildValue, a null valueType returns the raw string without casting.
			if (valueType == null)
				return value;
			return valueType.cast(value);
		}
		return null;
	}

	/**
	 * 
	 * @see emds.mapping.data.StructuredNode#getParent()
	 */
	@Override
	public StructuredNode getParent() throws Exception{
		Node parentNode = element.getParentNode();
		// The root element's parent is the Document, not an Element, so the root reports no
		// parent.
		if (parentNode instanceof Element)
			return new StructuredNodeDom((Element) parentNode);
		return null;
	}

	/**
	 * 
	 * @see emds.mapping.data.StructuredNode#hasChildren()
	 */
	@Override
	public boolean hasChildren(){
		// Only element children count, so an element that holds just text has no children.
		return XMLHelper.getFirstChildElement(element, (QName)null) != null;
	}

	/**
	 * @see emds.mapping.data.NextSiblingIteratorDOM
	 */
	@Override
	public NodeIterator selectNextSiblings(QName elementName){
		return new NextSiblingIteratorDOM(element, elementName); 
	}

	/**
	 * @see emds.mapping.data.NodeIteratorDOM
	 */
	@Override
	public NodeIterator getChildren(){
		return new NodeIteratorDOM(element);
	}

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredContent#selectChildren(javax.xml.namespace.QName)
	 */
	@Override
	public NodeIterator selectChildren(QName elementName){
		return new NodeIteratorDOM(element, elementName);
	}

	@Override
	public String toString(){
		String tagname = element.getTagName();
		StringBuilder builder = new StringBuilder(80);
		
		builder.append('<');
		builder.append(tagname);
		// Leaf elements show their text and others show "....", for example <Name>Bob</Name> or
		// <Order>....</Order>; attributes are not shown.
		if (hasChildren() == false){
			builder.append('>');
			String value = XMLHelper.getTextContent(element);
			builder.append(value);
		}
		else{
			builder.append('>');
			builder.append("....");
		}
		builder.append("</");
		builder.append(tagname);
		builder.append('>');
		return builder.toString();
	}
	
	/**
	 * simple tetst case
	 * 
	 * @param args
	 * @throws Exception
	 */
    public static void main(String[] args) throws Exception {
        // Manual check: reads a document from a local file and prints its FUNCNAME child. Then,
        // for the first TABLES child, it prints the B and C values of each A row; only the outer
        // iterator is closed.
        Document doc = XMLHelper.getDocumentBuilder().parse(new File("C:/temp/adapter/RFC_FUNCTION_SEARCH.xml"));
        
        StructuredNode node = new StructuredNodeDom(doc.getDocumentElement());
        
        System.out.println(node.getChildValue(new QName("urn:emds:rfc", "FUNCNAME"), SimpleTypes.STRING, null));

        NodeIterator it = node.selectChildren(new QName("TABLES"));
        if (it.hasNext()){
        	StructuredNode tables = it.next();
        	NodeIterator rows = tables.selectChildren(new QName("A"));
        	while(rows.hasNext()){
        		StructuredNode value = rows.next();
        		System.out.println(value.getChildValue(new QName("B"), SimpleTypes.STRING, null));
        		System.out.println(value.getChildValue(new QName("C"), SimpleTypes.STRING, null));
        	}
        }
        it.close();
    }

	/* (non-Javadoc)
	 * @see emds.mapping.data.StructuredNodeW3CDOM#getInnerNode()
	 */
	@Override
	public Node getInnerNode() {
		// Returns the same element as getElement, typed as a plain Node.
		return element;
	}
}
