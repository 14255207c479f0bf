package emds.mapping.proc.target;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * Common base of the typed DOM nodes of a mapping target (documents, elements, attributes, texts): holds the
 * owner document and the parent element and implements the DOM operations that are the same for all of them.
 */
public abstract class TypedXmlNode implements Node
{
    /** the document the node belongs to (null for a document) */
    protected TypedDocument ownerDocument;

    /** the parent element (owner element for an attribute), null if the node is not attached */
    protected TypedElementNode parent;

    private Map<String, Object> userData;


    protected TypedXmlNode(TypedDocument ownerDocument, TypedElementNode parent)
    {
        this.ownerDocument = ownerDocument;
        this.parent = parent;
    }


    /**
     * Appends the XPath string value of this node.
     */
    abstract void addStringValue(StringBuilder builder);


    /**
     * Attaches the node to a parent element (null to detach it).
     */
    protected void setParent(TypedElementNode parent)
    {
        this.parent = parent;
        if (parent != null && ownerDocument == null)
        {
            ownerDocument = parent.getOwnerDocument();
        }
    }


    @Override
    public TypedDocument getOwnerDocument()
    {
        return ownerDocument;
    }


    @Override
    public Node getParentNode()
    {
        return parent;
    }


    /**
     * @return the prefix declared for the namespace, null for no namespace or an undeclared one
     */
    public String getPrefixOf(String namespaceURI)
    {
        if (namespaceURI == null || namespaceURI.length() == 0)
        {
            return null;
        }
        String prefix = lookupPrefix(namespaceURI);
        if (prefix == null || prefix.length() == 0)
        {
            return null;
        }
        return prefix;
    }


    @Override
    public String lookupPrefix(String namespaceURI)
    {
        if (ownerDocument == null || ownerDocument == this)
        {
            return null;
        }
        return ownerDocument.lookupPrefix(namespaceURI);
    }


    @Override
    public String lookupNamespaceURI(String prefix)
    {
        if (ownerDocument == null || ownerDocument == this)
        {
            return null;
        }
        return ownerDocument.lookupNamespaceURI(prefix);
    }


    @Override
    public boolean isDefaultNamespace(String namespaceURI)
    {
        if (ownerDocument == null || ownerDocument == this)
        {
            return false;
        }
        return ownerDocument.isDefaultNamespace(namespaceURI);
    }


    /**
     * Compares the kind of node; subclasses compare names, values and content.
     */
    @Override
    public boolean isEqualNode(Node arg)
    {
        return arg != null && arg.getNodeType() == getNodeType();
    }


    @Override
    public boolean isSameNode(Node other)
    {
        return this == other;
    }


    @Override
    public String getNodeValue() throws DOMException
    {
        return null;
    }


    @Override
    public void setNodeValue(String nodeValue) throws DOMException
    {
        // no effect for nodes without a value
    }


    @Override
    public NodeList getChildNodes()
    {
        return new SimpleNodeList();
    }


    @Override
    public Node getFirstChild()
    {
        return null;
    }


    @Override
    public Node getLastChild()
    {
        return null;
    }


    @Override
    public boolean hasChildNodes()
    {
        return getFirstChild() != null;
    }


    private Node getSibling(int offset)
    {
        if (parent == null || getNodeType() == ATTRIBUTE_NODE)
        {
            return null;
        }
        NodeList siblings = parent.getChildNodes();
        int length = siblings.getLength();
        int index = -1;
        if (siblings instanceof NodeListInterface)
        {
            index = ((NodeListInterface)siblings).indexOf(this);
        }
        else
        {
            for (int pos = 0; pos < length && index < 0; pos++)
            {
                if (siblings.item(pos) == this)
                {
                    index = pos;
                }
            }
        }
        int sibling = index + offset;
        if (index < 0 || sibling < 0 || sibling >= length)
        {
            return null;
        }
        return siblings.item(sibling);
    }


    @Override
    public Node getPreviousSibling()
    {
        return getSibling(-1);
    }


    @Override
    public Node getNextSibling()
    {
        return getSibling(1);
    }


    @Override
    public NamedNodeMap getAttributes()
    {
        return null;
    }


    @Override
    public boolean hasAttributes()
    {
        return false;
    }


    @Override
    public Node insertBefore(Node newChild, Node refChild) throws DOMException
    {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " can not contain children");
    }


    @Override
    public Node replaceChild(Node newChild, Node oldChild) throws DOMException
    {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " can not contain children");
    }


    @Override
    public Node removeChild(Node oldChild) throws DOMException
    {
        throw new DOMException(DOMException.NOT_FOUND_ERR, "child not found: " + oldChild.getNodeName());
    }


    @Override
    public Node appendChild(Node newChild) throws DOMException
    {
        throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, getNodeName() + " can not contain children");
    }


    @Override
    public void normalize()
    {
        // the typed nodes keep their text content merged already
    }


    @Override
    public boolean isSupported(String feature, String version)
    {
        return false;
    }


    @Override
    public String getNamespaceURI()
    {
        return null;
    }


    @Override
    public String getPrefix()
    {
        return null;
    }


    @Override
    public void setPrefix(String prefix) throws DOMException
    {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "the prefix follows the namespace declarations");
    }


    @Override
    public String getLocalName()
    {
        return null;
    }


    @Override
    public String getBaseURI()
    {
        return null;
    }


    @Override
    public short compareDocumentPosition(Node other) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "document position is not supported");
    }


    /**
     * @return the string value of the node (the concatenated text of its descendants)
     */
    @Override
    public String getTextContent() throws DOMException
    {
        StringBuilder builder = new StringBuilder();
        addStringValue(builder);
        return builder.toString();
    }


    @Override
    public void setTextContent(String textContent) throws DOMException
    {
        // no effect for nodes without text content (documents)
    }


    @Override
    public Object getFeature(String feature, String version)
    {
        return null;
    }


    @Override
    public synchronized Object setUserData(String key, Object data, UserDataHandler handler)
    {
        if (userData == null)
        {
            userData = new HashMap<String, Object>();
        }
        if (data == null)
        {
            return userData.remove(key);
        }
        return userData.put(key, data);
    }


    @Override
    public synchronized Object getUserData(String key)
    {
        return userData == null ? null : userData.get(key);
    }
}
