/*
 * Holds the children of one owner element that belong to a single element definition, together
 * with any text or CDATA nodes appended to it, in insertion order. Elements are admitted only when
 * their QName equals the definition's name: add and insert throw a DOMException on a mismatch,
 * while tryAdd just returns false. Lookups for an element first compare its definition object by
 * identity with this sequence's, so an element of another type is reported absent without scanning
 * the list.
 */
package emds.mapping.proc.target;

import emds.mapping.type.XMLElementDef;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * List of child nodes of a certain type
 */
public class TypedNodeSequence {
	private final TypedElementNode owner;
	private final XMLElementDef elementType;
	private ArrayList<TypedXmlNode> nodes = new ArrayList<>();
	
	public TypedNodeSequence(TypedElementNode owner, XMLElementDef elementType) {
		this.owner = owner;
		this.elementType = elementType;
	}

	@Override
	public String toString() {
		return "Node sequence of type " + '<' + elementType.getSimpleName() + '>';
	}

	/**
	 * Copy all nodes from the given sequence, adding deep clones of them to this node sequence
	 * @param source the sequence to copy from
	 */
	void copyFrom(TypedNodeSequence source) {
		// Clones are appended after any nodes already present, so copying into a non-empty
		// sequence keeps both sets.
		for (TypedXmlNode sourceNode : source.nodes) {
			TypedXmlNode copy = (TypedXmlNode) sourceNode.cloneNode(true);
			nodes.add(copy);
		}
	}

	public int getLength() {
		return nodes.size();
	}

	public TypedXmlNode item(int index) {
		return nodes.get(index);
	}

	public boolean hasType(String namespace, String localName) {
		// A null or empty namespace argument matches only a definition whose target namespace is
		// null or empty; for example ("", "item") fails against an "item" definition that has a
		// target namespace.
		if (elementType.getSimpleName().equals(localName)) {
			if (namespace != null && namespace.length() != 0) {
				return namespace.equals(elementType.getTargetNamespace());
			} else {
				String elementNamespace = elementType.getTargetNamespace();
				return elementNamespace == null || elementNamespace.length() == 0;
			}
		}
		return false;
	}

	public int indexOf(Node node) {
		if (node instanceof TypedElementNode) {
			TypedElementNode element = (TypedElementNode) node;
			// Definitions are compared by identity, so an element built from an equal but distinct
			// definition object yields -1; non-element nodes go straight to the list search.
			if (element.getDef() != elementType) {
				return -1;
			}
		}
		return nodes.indexOf(node);
	}

	public boolean contains(Node node) {
		if (node instanceof TypedElementNode) {
			TypedElementNode element = (TypedElementNode) node;
			if (element.getDef() != elementType) {
				return false;
			}
		}
		return nodes.contains(node);
	}

	public void addElementsTo(List<Element> result) {
		for (Node node : nodes) {
			// Only element nodes are collected; text and CDATA nodes in the sequence are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) node);
			}
		}
	}
	
	public void addNodesTo(List<Node> result) {
		result.addAll(nodes);
	}

	public TextNode appendTextNode(String content) {
		TextNode node = new TextNode(owner, content);
		nodes.add(node);
		return node;
	}
	
	public CDataNode appendCDataNode(String content) {
		CDataNode node = new CDataNode(owner, content);
		nodes.add(node);
		return node;
	}

	public void addStringValue(StringBuilder buffer) {
		for (TypedXmlNode node : nodes) {
			node.addStringValue(buffer);
		}
	}
	
	public TypedElementNode addNewElement() {
		TypedElementNode newElement = new TypedElementNode(owner, elementType);
		nodes.add(newElement);
		return newElement;
	}
	
	public void checkNode(Node node) throws DOMException {
		if (node instanceof TypedElementNode) {
			QName childType = ((TypedElementNode) node).getQName();
			// QName.equals compares namespace URI and local part but ignores the prefix, so p:item
			// and q:item in the same namespace both pass.
			if (!childType.equals(elementType.getName())) {
				throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "element of type "
						+ node.getNodeName() + " not allowed at this position");
			}
		} else if (!(node instanceof TextNode)) {
			throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "invalid node type at this position");
		}
	}

	/**
	 * Try to add the node to this sequence, checking for the 
	 * matching type. If the node does not match the type of this
	 * sequence, the method returns <code>false</code>.
	 * @param node the node to try to add
	 * @return <code>true</code> if the node could be added
	 */
	public final boolean tryAdd(Node node) {
		if (node instanceof TypedElementNode) {
			QName childType = ((TypedElementNode) node).getQName();
			// Unlike add, a text node or a mismatched element is refused silently rather than with
			// an exception.
			if (childType.equals(elementType.getName())) {
				TypedXmlNode newChild = (TypedXmlNode) node;
				nodes.add(newChild);
				return true;
			}
		}
		return false;
		
	}
	
	public void add(Node node) throws DOMException {
		checkNode(node);
		TypedXmlNode newChild = (TypedXmlNode) node;
		nodes.add(newChild);
	}
	
	public void insert(int index, Node toAdd) throws DOMException {
		checkNode(toAdd);
		TypedXmlNode newChild = (TypedXmlNode) toAdd;
		// An index equal to getLength appends at the end; a larger or negative index makes
		// ArrayList throw IndexOutOfBoundsException.
		nodes.add(index, newChild);
	}
	
	public void clear() {
		nodes.clear();
	}

	public boolean remove(Node node) {
		// Unlike indexOf and contains, no definition check is made here; returns false when the
		// node is not held.
		return nodes.remove(node);
	}

	public Node remove(int index) {
		TypedXmlNode result = nodes.remove(index);
		return result;
	}
}
