/*
 * Navigates W3C DOM trees for jaxen, with special handling for the typed target element and
 * attribute nodes. The name-taking child and attribute axis methods select nodes by local name and
 * namespace. Typed nodes use their own lookups, while other elements have their children scanned
 * with hasName. The generic axis, name and string-value methods read the DOM directly, leaving out
 * xmlns declarations as attributes. copyContent is left to subclasses, and parseXPath binds new
 * expressions to this navigator, so a subclass's behaviour applies to every path it parses.
 */
package emds.mapping.proc;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.proc.target.TypedAttrNode;
import emds.mapping.proc.target.TypedElementNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.jaxen.BaseXPath;
import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.JaxenException;
import org.jaxen.XPath;
import org.jaxen.util.SingleObjectIterator;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Jaxen navigator that selects nodes of a typed mapping target document (and of any W3C DOM tree).
 * Subclasses decide what happens with paths that name missing nodes and how content is copied.
 */
public abstract class TypedSelectNavigator extends DefaultNavigator
{
    private static final long serialVersionUID = 1L;


    /**
     * Appends the content of the source element to the target element.
     */
    public abstract void copyContent(Element target, Element source) throws EpiBaseException;


    /**
     * Selects the child elements with the given name (the root element for a document).
     */
    public Iterator<Element> getChildAxisIterator(Object contextNode, String localName, String namespacePrefix,
        String namespaceURI) throws JaxenException
    {
        // For elements the prefix is ignored and only the local name and namespace URI decide. A
        // TypedElementNode answers through its own child lookup; any other element is scanned
        // child by child.
        if (isElement(contextNode))
        {
            // Results are collected into a new list, so the iterator does not depend on the typed
            // node's list or on live DOM siblings.
            List<Element> result = new ArrayList<Element>();
            if (contextNode instanceof TypedElementNode)
            {
                result.addAll(((TypedElementNode)contextNode).getChildElements(namespaceURI, localName));
            }
            else
            {
                for (Node child = ((Node)contextNode).getFirstChild(); child != null; child = child.getNextSibling())
                {
                    if (child instanceof Element && hasName(child, localName, namespaceURI))
                    {
                        result.add((Element)child);
                    }
                }
            }
            return result.iterator();
        }
        // A document yields its root element only when the root has the requested name, matching
        // XPath's view that the root is the document's one element child.
        if (isDocument(contextNode))
        {
            Element root = ((Document)contextNode).getDocumentElement();
            if (root != null && hasName(root, localName, namespaceURI))
            {
                return new SingleObjectIterator(root);
            }
        }
        // Attributes, texts, non-matching roots and other objects select nothing.
        return JaxenConstants.EMPTY_ITERATOR;
    }


    /**
     * Selects the attribute with the given name of an element.
     */
    public Iterator<TypedAttrNode> getAttributeAxisIterator(Object contextNode, String localName,
        String namespacePrefix, String namespaceURI)
    {
        // Only typed elements are searched here. A plain DOM Element yields no attribute through
        // this method, even if it has one with the name.
        if (contextNode instanceof TypedElementNode)
        {
            TypedElementNode element = (TypedElementNode)contextNode;
            // A null URI is passed as the empty URI, meaning an attribute in no namespace.
            TypedAttrNode attr = element.getAttributeNode(new QName(namespaceURI == null ? "" : namespaceURI,
                localName));
            if (attr != null)
            {
                return new SingleObjectIterator(attr);
            }
        }
        return JaxenConstants.EMPTY_ITERATOR;
    }


    private static boolean hasName(Node node, String localName, String namespaceURI)
    {
        // Nodes created without namespace support have a null local name, so their full node name
        // is compared instead.
        String name = node.getLocalName();
        if (name == null)
        {
            name = node.getNodeName();
        }
        if (!localName.equals(name))
        {
            return false;
        }
        String ns = node.getNamespaceURI();
        // A null or empty requested namespace matches only nodes in no namespace; e.g. "item" with
        // no namespace does not match an item element bound to "urn:a".
        if (namespaceURI == null || namespaceURI.length() == 0)
        {
            return ns == null || ns.length() == 0;
        }
        return namespaceURI.equals(ns);
    }


    @Override
    public Iterator<Node> getChildAxisIterator(Object contextNode)
    {
        // A document's children on this axis are only its root element, so comments or processing
        // instructions at document level are not returned.
        if (contextNode instanceof Document)
        {
            Element root = ((Document)contextNode).getDocumentElement();
            return root == null ? Collections.<Node>emptyIterator() : Collections.<Node>singletonList(root).iterator();
        }
        // Attributes are excluded because a DOM Attr can hold text children, while in XPath an
        // attribute has none.
        if (contextNode instanceof Node && !(contextNode instanceof Attr))
        {
            NodeList children = ((Node)contextNode).getChildNodes();
            if (children == null)
            {
                return Collections.emptyIterator();
            }
            int length = children.getLength();
            List<Node> result = new ArrayList<Node>(length);
            // The live NodeList is copied into a list first, so the iterator walks a fixed
            // snapshot.
            for (int index = 0; index < length; index++)
            {
                result.add(children.item(index));
            }
            return result.iterator();
        }
        return Collections.emptyIterator();
    }


    @Override
    public Iterator<Node> getParentAxisIterator(Object contextNode)
    {
        Node parent = getParent(contextNode);
        return parent == null ? Collections.<Node>emptyIterator() : Collections.singletonList(parent).iterator();
    }


    @Override
    public Object getParentNode(Object contextNode)
    {
        return getParent(contextNode);
    }


    private static Node getParent(Object contextNode)
    {
        // A DOM Attr has no parent node, so its owner element is used, as XPath makes an
        // attribute's parent its element.
        if (contextNode instanceof Attr)
        {
            return ((Attr)contextNode).getOwnerElement();
        }
        if (contextNode instanceof Node)
        {
            return ((Node)contextNode).getParentNode();
        }
        return null;
    }


    @Override
    public Iterator<Node> getAttributeAxisIterator(Object contextNode)
    {
        if (!isElement(contextNode))
        {
            return Collections.emptyIterator();
        }
        NamedNodeMap attributes = ((Element)contextNode).getAttributes();
        if (attributes == null)
        {
            return Collections.emptyIterator();
        }
        int length = attributes.getLength();
        List<Node> result = new ArrayList<Node>(length);
        for (int index = 0; index < length; index++)
        {
            Node attr = attributes.item(index);
            // Namespace declarations (xmlns and xmlns:p) are left off the attribute axis, as XPath
            // does not count them as attributes.
            if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
            {
                result.add(attr);
            }
        }
        return result.iterator();
    }


    @Override
    public Object getDocumentNode(Object contextNode)
    {
        if (contextNode instanceof Document)
        {
            return contextNode;
        }
        if (contextNode instanceof Node)
        {
            // The owner document is used when there is one. Otherwise the parents are climbed,
            // attributes through their owner element, and the topmost node found is returned.
            Document document = ((Node)contextNode).getOwnerDocument();
            if (document != null)
            {
                return document;
            }
            Node top = (Node)contextNode;
            for (Node parent = getParent(top); parent != null; parent = getParent(parent))
            {
                top = parent;
            }
            return top;
        }
        return null;
    }


    @Override
    public String getElementNamespaceUri(Object element)
    {
        String ns = ((Node)element).getNamespaceURI();
        // A missing namespace is reported as the empty string rather than null, and so is a
        // missing attribute namespace below.
        return ns == null ? "" : ns;
    }


    @Override
    public String getElementName(Object element)
    {
        Node node = (Node)element;
        String name = node.getLocalName();
        // Falls back to the node name for nodes created without namespace support, as in hasName.
        return name == null ? node.getNodeName() : name;
    }


    @Override
    public String getElementQName(Object element)
    {
        // The node name keeps the prefix as written in the document, e.g. "ns:item".
        return ((Node)element).getNodeName();
    }


    @Override
    public String getAttributeNamespaceUri(Object attr)
    {
        String ns = ((Node)attr).getNamespaceURI();
        return ns == null ? "" : ns;
    }


    @Override
    public String getAttributeName(Object attr)
    {
        Node node = (Node)attr;
        String name = node.getLocalName();
        return name == null ? node.getNodeName() : name;
    }


    @Override
    public String getAttributeQName(Object attr)
    {
        return ((Node)attr).getNodeName();
    }


    @Override
    public boolean isDocument(Object object)
    {
        return object instanceof Document;
    }


    @Override
    public boolean isElement(Object object)
    {
        return object instanceof Element;
    }


    @Override
    public boolean isAttribute(Object object)
    {
        // Namespace declarations are not counted as attributes, consistent with the attribute
        // axis.
        return object instanceof Attr
            && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(((Attr)object).getNamespaceURI());
    }


    @Override
    public boolean isNamespace(Object object)
    {
        // Namespace nodes are never produced, so nothing is one.
        return false;
    }


    @Override
    public boolean isComment(Object object)
    {
        return object instanceof Node && ((Node)object).getNodeType() == Node.COMMENT_NODE;
    }


    @Override
    public boolean isText(Object object)
    {
        if (object instanceof Node)
        {
            short type = ((Node)object).getNodeType();
            // CDATA sections count as text, as in the XPath data model.
            return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
        }
        return false;
    }


    @Override
    public boolean isProcessingInstruction(Object object)
    {
        return object instanceof Node && ((Node)object).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
    }


    @Override
    public String getCommentStringValue(Object comment)
    {
        return ((Node)comment).getNodeValue();
    }


    @Override
    public String getElementStringValue(Object element)
    {
        // getTextContent joins the text of all descendants; a null result becomes "".
        String text = ((Node)element).getTextContent();
        return text == null ? "" : text;
    }


    @Override
    public String getAttributeStringValue(Object attr)
    {
        String value = ((Node)attr).getNodeValue();
        return value == null ? "" : value;
    }


    @Override
    public String getNamespaceStringValue(Object ns)
    {
        return "";
    }


    @Override
    public String getTextStringValue(Object text)
    {
        String value = ((Node)text).getNodeValue();
        return value == null ? "" : value;
    }


    @Override
    public String getNamespacePrefix(Object ns)
    {
        return null;
    }


    @Override
    public String translateNamespacePrefixToUri(String prefix, Object element)
    {
        if (element instanceof Node)
        {
            // Resolves the prefix through the namespace declarations in scope at the given DOM
            // node. Any other object gives null.
            return ((Node)element).lookupNamespaceURI(prefix);
        }
        return null;
    }


    @Override
    public XPath parseXPath(String xpath) throws JaxenException
    {
        // The expression is bound to this navigator instance, so a subclass's axis and copy
        // behaviour applies to every path it parses.
        return new BaseXPath(xpath, this);
    }
}
