package emds.mapping.proc.target;

import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLAttributeDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;

/**
 * Base class for element nodes that have a definition.
 */
public class TypedElementNode extends TypedXmlNode implements Element {
	private final QName qname;			// tag name incl.namespace and prefix
	private XMLElementDef def;						// definition of this element
	private ArrayList<TypedAttrNode> attributes;	// list of attributes
	private NodeListInterface children;
	
	
	/**
	 * Set the definition of this element and create the matching child list
	 * 
	 * @param def	the definition of this element
	 */
	private void init(XMLElementDef def) {
		this.def = def;
		if (def.allowesTextContent()) {
			this.children = new TextNodeList(this);
		} else {
			this.children = new NodeListImpl(this);
		}
	}

	/**
	 * Constructor taking the root element definition
	 * @param document the document to which the node belongs
	 * @param rootDef the definition from which this node is created
	 */
	public TypedElementNode(TypedDocument document, RootElementDef rootDef) {
		super(document, null);
		this.qname = rootDef.getName();
		init(rootDef);
	}
	
	public TypedElementNode(TypedDocument ownerDocument, QName qname) {
		super(ownerDocument, null);
		this.qname = qname;
	}
	
	@Override
	protected void setParent(TypedElementNode parent) {
		super.setParent(parent);
		if (def == null && parent != null) {
			init(parent.def.lookupChildDef(qname));
		}
	}

	/**
	 * Constructor taking a parent node and the definition of this element
	 * @param parent the parent of this node
	 * @param def the definition from which this node is created
	 */
	public TypedElementNode(TypedElementNode parent, XMLElementDef def) {
		super(parent.getOwnerDocument(), parent);
		init(def);
		this.qname = def.getName();
	}

	/**
	 * Constructor taking a definition. The parent will be set later
	 * @param def the definition from which this node is created
	 */
	public TypedElementNode(XMLElementDef def) {
		super(null, null);
		init(def);
		this.qname = def.getName();
	}
	
	@Override
	public String toString() {
		return "TypedElementNode<" + getTagName() + '>';
	}

	@Override
	public TypedElementNode cloneNode(boolean deep) {
		TypedElementNode result = new TypedElementNode(ownerDocument, qname);
		result.init(def);
		if (deep) {
			result.copyContentFrom(this);
		}
		return result;
	}
	
	/**
	 * Copy the content from the source, including attributes and children
	 * @param source the source
	 */
	public void copyContentFrom(TypedElementNode source) {
		if (source.hasAttributes()) {
			if (attributes == null) {
				attributes = new ArrayList<>();
			}
			for (TypedAttrNode attr : source.getAttributeNodes()) {
				TypedAttrNode newAttr = new TypedAttrNode(this, attr.getDef());
				newAttr.setValue(attr.getValue());
				attributes.add(newAttr);
			}
		}
		if (source.hasChildNodes()) {
			if (children instanceof NodeListImpl) {
				NodeListImpl impl = (NodeListImpl) children;
				impl.copyFrom((NodeListImpl) source.children);
			} else {
				TextNodeList impl = (TextNodeList) children;
				impl.copyFrom((TextNodeList) source.children);
				
			}
		}
	}
	
	/**
	 * Get the definition for this element
	 * @return the definition
	 */
	public XMLElementDef getDef() {
		return def;
	}

	/**
	 * Get the number of attributes of this node
	 * @return the attribute count
	 */
	public int getAttributeCount() {
		return attributes == null ? 0 : attributes.size();
	}

	@Override
	public boolean hasAttributes() {
		return attributes != null && attributes.size() > 0;
	}

	@Override
	public TypedXmlNode getParentNode() {
		if (parent == null && ownerDocument != null && ownerDocument.getDocumentElement() == this) {
			return ownerDocument;
		}
		return parent;
	}

	@Override
	public short getNodeType() {
		return ELEMENT_NODE;
	}
	
	/**
	 * Get the element name. This is equal to the {@link #getTagName()}.
	 */
	public final QName getQName() {
		return qname;
	}
	
	/**
	 * Get the element name. This is equal to the {@link #getQName()}.
	 */
	@Override
	public String getTagName() {
		return qualifiedName(getQName());
	}
	
	/**
	 * Get the element name. This is equal to the {@link #getTagName()}.
	 */
	@Override
	public String getNodeName() {
		return getTagName();
	}

	@Override
	public String getLocalName() {
		return qname.getLocalPart();
	}

	@Override
	public String getNamespaceURI() {
		String ns = null;
		if (def != null) {
			ns = def.getTargetNamespace();
		} else {
			ns = qname.getNamespaceURI();
			if (ns.length() == 0) {
				return null;
			}
		}
		return ns;
	}

	/**
	 * Get the collection of all attribute nodes
	 * @return the collection of attribute nodes
	 */
	public Collection<TypedAttrNode> getAttributeNodes() {
		if (attributes == null) {
			attributes = new ArrayList<>();
		}
		return attributes;
	}
	
	@Override
	public NamedNodeMap getAttributes() {
		return new NodeMapImpl(this);
	}
	
	private void checkValidChild(Node newChild) throws DOMException {
		if (newChild.getOwnerDocument() != ownerDocument) {
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, newChild.getNodeName() + " was not created from this document");
		} else {
			TypedXmlNode newNode = (TypedXmlNode) newChild;
			if (newChild != this && (newNode.parent == null || newNode.parent == this)) {
				int nodeType = newChild.getNodeType();
				if (nodeType != TEXT_NODE && nodeType != ELEMENT_NODE && nodeType != CDATA_SECTION_NODE) {
					throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
							"cannot insert child of type " + newChild.getClass().getSimpleName());
				}
			} else {
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "invalid operation");
			}
		}
	}
	
	@Override
	public TypedXmlNode insertBefore(Node newChild, Node refChild) throws DOMException {
		if (newChild == null) {
			return null;
		}
		if (refChild == null) {
			return appendChild(newChild);
		}
		checkValidChild(newChild);
		TypedXmlNode newNode = (TypedXmlNode) newChild;
		if (newChild == refChild) {
			return newNode;
		}
		
		int idx = -1;
		if (hasChildNodes()) {
			children.remove(newChild);
			idx = children.indexOf(refChild);
		}
		if (idx < 0) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, refChild.getNodeName() + " not found");
		}
		children.insert(idx, newNode);
		newNode.setParent(this);
		return newNode;
	}
	
	/**
	 * Insert a new child element with the given name.
	 * @param namespace the namespace URI
	 * @param localName the local name
	 * @return the inserted element
	 */
	public TypedElementNode insertChild(String namespace, String localName) throws DOMException {
		return children.insertTypedElement(namespace, localName);
	}
	
	@Override
	public TypedXmlNode appendChild(Node newChild) throws DOMException {
		if (newChild == null) {
			return null;
		}
		checkValidChild(newChild);
		TypedXmlNode newNode = (TypedXmlNode) newChild;
		children.remove(newNode);
		children.append(newNode);
		newNode.setParent(this);
		return newNode;
	}

	@Override
	public boolean hasChildNodes() {
		return children != null && children.getLength() > 0;
	}

	@Override
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		if (newChild == null) {
			return null;
		}
		if (oldChild == null) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild must not be null");
		}
		checkValidChild(newChild);
		TypedXmlNode newNode = (TypedXmlNode) newChild;
		if (newChild == oldChild) {
			return newNode;
		}
		
		children.remove(newNode);
		int idx = children.indexOf(oldChild);
		if (idx < 0) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, oldChild.getNodeName() + " not found");
		}
		TypedXmlNode oldNode = (TypedXmlNode) children.remove(idx);
		children.insert(idx, newNode);
		newNode.setParent(this);
		oldNode.setParent(null);
		return oldNode;
	}

	@Override
	public TypedXmlNode removeChild(Node oldChild) throws DOMException {
		if (!hasChildNodes() || !children.remove(oldChild)) {
			throw new DOMException(DOMException.NOT_FOUND_ERR, "child not found: " + oldChild.getNodeName());
		}
		TypedXmlNode oldNode = (TypedXmlNode) oldChild;
		oldNode.setParent(null);
		return oldNode;
	}

	final TextNode replaceWholeText(Text text, String content) throws DOMException {
		int firstIndex = -1;
		int lastIndex = -1;
		boolean found = false;
		if (hasChildNodes()) {
			int index = 0;
			for (Node child : children) {
				if (child instanceof TextNode) {
					if (firstIndex < 0) {
						firstIndex = index;
					}
					if (child == text) {
						found = true;
					}
				} else {
					if (found) {
						lastIndex = index;
						break;
					} else {
						firstIndex = -1;
					}
				}
				index++;
			}
			if (found && lastIndex < 0) {
				lastIndex = index;
			}
		}
		if (firstIndex < 0) {
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR,
					"text node is no child of this node");
		}
		for (int index = lastIndex - 1; index >= firstIndex; index--) {
			children.remove(index);
		}
		TextNode newNode = new TextNode(this, content);
		children.insert(firstIndex, newNode);
		return newNode;
	}

	@Override
	public String getPrefix() {
		return getPrefixOf(def.getTargetNamespace());
	}

	@Override
	public String getTextContent() throws DOMException {
		return children.getTextContent();
	}

	@Override
	public void setTextContent(String textContent) throws DOMException {
		children.setTextContent(textContent);
	}
	
	@Override
	public boolean isEqualNode(Node arg) {
		if (super.isEqualNode(arg) && getLocalName().equals(arg.getLocalName())) {
			String namespace = def.getTargetNamespace();
			if (namespace.equals(arg.getNamespaceURI())) {
				if (!hasAttributes()) {
					if (arg.hasAttributes()) {
						return false;
					}
				} else {
					if (!arg.hasAttributes()) {
						return false;
					}
					NamedNodeMap otherAttrs = arg.getAttributes();
					int argcount = otherAttrs.getLength();
					if (attributes.size() != argcount) {
						return false;
					}
					for (int idx = 0; idx < argcount; idx++) {
						TypedAttrNode attr = attributes.get(idx);
						String attrName = attr.getName();
						Node otherAttr = otherAttrs.getNamedItem(attrName);
						if (otherAttr == null || otherAttr.getNodeType() != ATTRIBUTE_NODE || !attr.getValue().equals(otherAttr.getNodeValue())) {
							return false;
						}
					}
				}
				
				if (arg.hasChildNodes()) {
					NodeList otherChildren = arg.getChildNodes();
					int childcount = otherChildren.getLength();
					if (children.getLength() != childcount) {
						return false;
					}
					int index = 0;
					for (Node child : children) {
						if (!child.isEqualNode(otherChildren.item(index++))) {
							return false;
						}
					}
					return true;
				} else {
					return !hasChildNodes();
				}
			}
		}
		return false;
	}
	
	/**
	 * Compute a qualified name qname containing a prefix and a local part for the given qname.
	 * @param qname the qualified name (might have prefix set or not)
	 * @return the prefixed name, or the local name if there is no namespace
	 */
	public String qualifiedName(QName qname) {
		String localName = qname.getLocalPart();
		String namespaceURI = qname.getNamespaceURI();
		if (namespaceURI == null || namespaceURI.length() == 0) {
			return localName;
		}
		String prefix = qname.getPrefix();
		if (prefix == null || prefix.length() == 0) {
			prefix = lookupPrefix(namespaceURI);
		}
		return prefix + ":" + localName;
	}

	/**
	 * Compute a qualified name from the given namespace and the prefix
	 * and local part of the given name.
	 * @param namespaceURI
	 * @param prefixedName
	 * @return the qualified name
	 */
	public QName qualifiedName(String namespaceURI, String prefixedName) {
		int colonIdx = prefixedName.indexOf(':');
		if (colonIdx > 0) {
			String localName = prefixedName.substring(colonIdx + 1);
			String prefix = prefixedName.substring(0, colonIdx);
			return new QName(namespaceURI, localName, prefix);
		} else {
			return new QName(namespaceURI, prefixedName);
		}
	}

	/**
	 * Compute a qualified name for the given (prefixed) name. If the name does not
	 * contain a prefix (no colon), then an unqualified name is returned.
	 * Otherwise the prefix is used to look up a namespace.
	 * @param prefixedName the prefixed name to resolve
	 * @return the qualified name
	 */
	public QName qualifiedName(String prefixedName) {
		int colonIdx = prefixedName.indexOf(':');
		if (colonIdx < 0) {
			return new QName(prefixedName);
		} else {
			String prefix = prefixedName.substring(0, colonIdx);
			String localName = prefixedName.substring(colonIdx + 1);
			String namespaceURI = lookupNamespaceURI(prefix);
			return new QName(namespaceURI, localName, prefix);
		}
	}

	/**
	 * Get all child Element objects.
	 *
	 * @return The list of found child Element objects
	 */
	public List<TypedElementNode> getChildElements() {
		List<TypedElementNode> result = new ArrayList<>();
		
		if (hasChildNodes()) {
			for (Node child : children) {
				if (child instanceof TypedElementNode) {
					result.add((TypedElementNode) child);
				}
			}
		}
		return result;
	}

	/**
	 * Get all child Element objects with the given Element qname and namespaceURI.
	 * @param namespace the namespace URI
	 * @param localName the local name
	 * @return The list of found child Element objects
	 */
	public List<Element> getChildElements(String namespace, String localName) {
		List<Element> result = new ArrayList<>();
		
		if (hasChildNodes()) {
			children.collectChildElements(result, namespace, localName);
		}
		return result;
	}
	
	@Override
	public NodeList getElementsByTagName(String tagname) {
		QName qname = qualifiedName(tagname);
		List<Node> nodes = new ArrayList<>();
		addElementsWithTagName(nodes, qname.getNamespaceURI(), qname.getLocalPart());
		nodes.remove(this);
		return new SimpleNodeList(nodes);
	}

	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		List<Node> nodes = new ArrayList<>();
		addElementsWithTagName(nodes, namespaceURI, localName);
		nodes.remove(this);
		return new SimpleNodeList(nodes);
	}

	/**
	 * Compare namespace URIs for equality, accepting null as empty String ("")
	 * @param ns1 first namespace URI
	 * @param ns2 second namespace URI
	 * @return <code>true</code> if the namespace URIs are equal
	 */
	boolean equalNamespaces(String ns1, String ns2) {
		if (ns1 == null) {
			ns1 = "";
		}
		if (ns2 == null) {
			ns2 = "";
		}
		return ns1.equals(ns2);
	}

	void addElementsWithTagName(List<Node> nodes, String namespace, String localName) {
		if (localName.equals(getLocalName()) && equalNamespaces(namespace, def.getTargetNamespace())) {
			nodes.add(this);
		}
		if (!hasChildNodes()) {
			return;
		}
		for (Node child : children) {
			if (child instanceof TypedElementNode) {
				TypedElementNode element = (TypedElementNode) child;
				element.addElementsWithTagName(nodes, namespace, localName);
			}
		}
	}

	@Override
	void addStringValue(StringBuilder builder) {
		if (hasChildNodes()) {
			for (Node child : children) {
				TypedXmlNode node = (TypedXmlNode) child;
				node.addStringValue(builder);
			}
		}
	}

	@Override
	public NodeList getChildNodes() {
		return children;
	}

	@Override
	public Node getFirstChild() {
		if (!hasChildNodes()) {
			return null;
		}
		return children.item(0);
	}

	@Override
	public Node getLastChild() {
		if (!hasChildNodes()) {
			return null;
		}
		return children.item(children.getLength() - 1);
	}

	@Override
	public boolean hasAttribute(String name) {
		TypedAttrNode attr = getAttributeNode(name);
		return attr != null;
	}

	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		TypedAttrNode attr = getAttributeNodeNS(namespaceURI, localName);
		return attr != null;
	}

	@Override
	public String getAttribute(String name) {
		TypedAttrNode attr = getAttributeNode(name);
		if (attr == null) {
			return null;
		}
		return attr.getValue();
	}
	
	@Override
	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		TypedAttrNode attr = getAttributeNodeNS(namespaceURI, localName);
		if (attr == null) {
			return null;
		}
		return attr.getValue();
	}
	
	public TypedAttrNode getAttributeNode(int index) {
		if (attributes == null) {
			return null;
		} else if (index >= 0 && index < attributes.size()) {
			return attributes.get(index);
		} else {
			return null;
		}
	}

	@Override
	public TypedAttrNode getAttributeNode(String tagname) {
		QName qname = qualifiedName(tagname);
		return getAttributeNode(qname);
	}

	@Override
	public TypedAttrNode getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
		QName qname = qualifiedName(namespaceURI, localName);
		return getAttributeNode(qname);
	}
	
	public TypedAttrNode getAttributeNode(QName qname) {
		if (attributes == null) {
			return null;
		}
		for (TypedAttrNode node : attributes) {
			if (qname.equals(node.getQName())) {
				return node;
			}
		}
		return null;
	}
	
	@Override
	public void setAttribute(String tagname, String value) throws DOMException {
		// Normally, we should create or update the appropriate attribute node
		// But since we want to support also the "xmlns" attribute for an 
		// extended namespace, we do some extra work here
		QName attrQname = qualifiedName(tagname);
		String namespaceURI = attrQname.getNamespaceURI();
		if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
			String nsPrefix = attrQname.getLocalPart();
			ownerDocument.setNamespace(nsPrefix, value);
			return;
		}
		TypedAttrNode attr = getOrCreateAttributeNode(attrQname);
		attr.setValue(value);
	}
	
	@Override
	public void setAttributeNS(String namespaceURI, String tagname, String value) throws DOMException {
		if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
			QName attrQname = qualifiedName(namespaceURI, tagname);
			String nsPrefix = attrQname.getPrefix();
			if ("".equals(nsPrefix)) {
				ownerDocument.setNamespace(nsPrefix, value);
			} else {
				String localPart = attrQname.getLocalPart();
				ownerDocument.setNamespace(localPart, value);
			}
		} else {
			TypedAttrNode attr = getOrCreateAttributeNode(namespaceURI, tagname);
			attr.setValue(value);
		}
	}
	
	@Override
	public TypedAttrNode setAttributeNode(Attr attr) throws DOMException {
		QName attrQname = getQName(attr);
		if (attributes == null) {
			attributes = new ArrayList<>();
		}
		TypedAttrNode result = null;
		int idx = 0;
		for (TypedAttrNode node : attributes) {
			if (node == attr) {
				return node;
			} else if (attrQname.equals(node.getQName())) {
				result = node;
				break;
			}
			idx++;
		}
		if (result == null) {
			checkValidAttribute(attr);
			if (def.lookupXMLAttributeDef(attrQname) == null) {
				throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "attribute of type "
						+ attr.getNodeName() + " not allowed at this node");
			}
			result = (TypedAttrNode) attr;
		}
		if (idx >= attributes.size()) {
			attributes.add(result);
		} else {
			attributes.set(idx, result);
		}
		result.setParent(this);
		return result;
	}
	
	void checkValidAttribute(Node newChild) throws DOMException {
		if (newChild.getOwnerDocument() != ownerDocument) {
			throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, newChild.getNodeName() + " was not created from this document");
		} else {
			TypedXmlNode newNode = (TypedXmlNode) newChild;
			if (newChild != this && (newNode.parent == null || newNode.parent == this)) {
				int nodeType = newChild.getNodeType();
				if (nodeType != ATTRIBUTE_NODE) {
					throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "expected attribute node");
				}
			} else {
				throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "invalid operation");
			}
		}
	}

	@Override
	public TypedAttrNode setAttributeNodeNS(Attr attr) throws DOMException {
		return setAttributeNode(attr);
	}

	public TypedAttrNode removeAttribute(QName qname) {
		if (attributes == null) {
			return null;
		}
		TypedAttrNode result = null;
		int idx = 0;
		for (TypedAttrNode node : attributes) {
			if (qname.equals(node.getQName())) {
				result = node;
				break;
			}
			idx++;
		}
		if (result != null) {
			attributes.remove(idx);
		}
		return result;
	}
	
	@Override
	public void removeAttribute(String tagname) throws DOMException {
		QName qname = qualifiedName(tagname);
		removeAttribute(qname);
	}

	private static QName getQName(Node attr) {
		if (attr instanceof TypedAttrNode) {
			return ((TypedAttrNode) attr).getQName();
		} else {
			String localName = attr.getLocalName();
			String namespaceURI = attr.getNamespaceURI();
			return new QName(namespaceURI, localName);
		}
	}

	@Override
	public TypedAttrNode removeAttributeNode(Attr attr) throws DOMException {
		QName qname = getQName(attr);
		return removeAttribute(qname);
	}

	@Override
	public void removeAttributeNS(String namespaceURI, String tagname) throws DOMException {
		QName qname = qualifiedName(namespaceURI, tagname);
		removeAttribute(qname);
	}

	// Id will not be used.
	@Override
	public void setIdAttribute(String name, boolean isId) throws DOMException {
	}
	
	// Id will not be used.
	@Override
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
	}

	// Id will not be used.
	@Override
	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
	}
	
	@Override
	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public TypedAttrNode getOrCreateAttributeNode(String namespaceUri, String tagname) throws DOMException {
		QName qname = qualifiedName(namespaceUri, tagname);
		return getOrCreateAttributeNode(qname);
	}
	
	public TypedAttrNode getOrCreateAttributeNode(QName qname) throws DOMException {
		if (attributes == null) {
			attributes = new ArrayList<>();
		}
		for (TypedAttrNode attrNode : attributes) {
			if (qname.equals(attrNode.getQName())) {
				return attrNode;
			}
		}
		for (XMLAttributeDef attrDef : def.getXMLAttributeDefs()) {
			if (qname.equals(attrDef.getName())) {
				TypedAttrNode newAttr = new TypedAttrNode(this, attrDef);
				attributes.add(newAttr);
				return newAttr;
			}
		} 
		throw new DOMException(DOMException.VALIDATION_ERR, "invalid attribute " + qname.getLocalPart());
	}
}
