/*
 * Child-list contract shared by typed element content and text-only content. It is a DOM NodeList
 * extended with iteration, lookup by node, editing by index or node, and creation of element, text
 * and CDATA children; element-creating calls report disallowed names with DOMException.
 */
package emds.mapping.proc.target;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface NodeListInterface extends NodeList, Iterable<Node>
{

	boolean contains(Node node);

	int indexOf(Node firstChild);

	String getTextContent();

	void collectChildElements(List<Element> result, String namespace, String localName);

	void setTextContent(String content) throws DOMException;

	void append(Node node) throws DOMException;

	void insert(int index, Node node) throws DOMException;

	Node remove(int index);

	boolean remove(Node node);

	void clear();

	TypedElementNode appendTypedElement(String namespace, String localName) throws DOMException;

	TypedElementNode insertTypedElement(String namespace, String localName) throws DOMException;

	void appendText(String content);

	void appendCData(String content);

}
