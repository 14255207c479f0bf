package emds.mapping.jaxen;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredNodeW3CDOM;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.jaxen.JaxenRuntimeException;

/**
 * Jaxen element node over a source node of a mapping ({@link StructuredNode}). Children, attributes and parent
 * are read from the source node on first use and kept.
 */
public class ElementNode
{
    private final StructuredNode node;
    private final NodeCache cache;
    private Object parent;
    private List<Object> children;
    private List<AttributeNode> attributes;
    private String value;


    /**
     * Creates the node as root of its own tree of jaxen nodes.
     */
    public ElementNode(StructuredNode node)
    {
        this(node, new NodeCache());
        cache.canonical(this);
    }


    ElementNode(StructuredNode node, NodeCache cache)
    {
        if (node == null)
        {
            throw new IllegalArgumentException("no source node");
        }
        this.node = node;
        this.cache = cache;
    }


    /**
     * @return the source node
     */
    public StructuredNode getNode()
    {
        return node;
    }


    public QName getName()
    {
        return node.getName();
    }


    /**
     * The identity of the source node: the DOM node for DOM based nodes (whose wrappers are made anew on
     * each access), the node itself otherwise.
     */
    private Object key()
    {
        if (node instanceof StructuredNodeW3CDOM)
        {
            Object inner = ((StructuredNodeW3CDOM)node).getInnerNode();
            if (inner != null)
            {
                return inner;
            }
        }
        return node;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof ElementNode))
        {
            return false;
        }
        return key() == ((ElementNode)obj).key();
    }


    @Override
    public int hashCode()
    {
        return System.identityHashCode(key());
    }


    void setParent(Object parent)
    {
        this.parent = parent;
    }


    /**
     * @return the parent element node, or the document node for the top element
     */
    Object getParentNode()
    {
        if (parent == null)
        {
            StructuredNode parentNode;
            try
            {
                parentNode = node.getParent();
            }
            catch (Exception e)
            {
                throw new JaxenRuntimeException(e);
            }
            if (parentNode == null)
            {
                parent = cache.getDocument(this);
            }
            else
            {
                parent = cache.canonical(new ElementNode(parentNode, cache));
            }
        }
        return parent;
    }


    /**
     * @return the child element nodes, or the text node of an element with a value but without children
     */
    List<Object> getChildren()
    {
        if (children == null)
        {
            List<Object> result = new ArrayList<Object>();
            try
            {
                if (node.hasChildren())
                {
                    NodeIterator it = node.getChildren();
                    try
                    {
                        while (it.hasNext())
                        {
                            ElementNode child = cache.canonical(new ElementNode(it.next(), cache));
                            child.setParent(this);
                            result.add(child);
                        }
                    }
                    finally
                    {
                        it.close();
                    }
                }
                else if (getOwnValue().length() > 0)
                {
                    result.add(cache.canonical(new TextNode(this)));
                }
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new JaxenRuntimeException(e);
            }
            children = Collections.unmodifiableList(result);
        }
        return children;
    }


    /**
     * @return the attribute nodes (namespace declarations excluded)
     */
    List<AttributeNode> getAttributes()
    {
        if (attributes == null)
        {
            List<AttributeNode> result = new ArrayList<AttributeNode>();
            try
            {
                for (QName attrName : node.getAttributeNames())
                {
                    if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attrName.getNamespaceURI())
                        && !XMLConstants.XMLNS_ATTRIBUTE.equals(attrName.getPrefix()))
                    {
                        result.add(cache.canonical(new AttributeNode(this, attrName)));
                    }
                }
            }
            catch (Exception e)
            {
                throw new JaxenRuntimeException(e);
            }
            attributes = Collections.unmodifiableList(result);
        }
        return attributes;
    }


    /**
     * @return the value of the element itself (not of its children), "" if it has none
     */
    String getOwnValue()
    {
        if (value == null)
        {
            try
            {
                Object nodeValue = node.getNodeValue(SimpleTypes.STRING, null);
                value = nodeValue == null ? "" : nodeValue.toString();
            }
            catch (Exception e)
            {
                throw new JaxenRuntimeException(e);
            }
        }
        return value;
    }


    /**
     * @return the XPath string value: the value of a simple element, the concatenated values of the
     *         descendants of a complex one
     */
    String getStringValue()
    {
        List<Object> content = getChildren();
        if (content.isEmpty() || content.get(0) instanceof TextNode)
        {
            return getOwnValue();
        }
        StringBuilder builder = new StringBuilder();
        for (Object child : content)
        {
            builder.append(((ElementNode)child).getStringValue());
        }
        return builder.toString();
    }


    @Override
    public String toString()
    {
        return "ElementNode[" + node + "]";
    }
}
