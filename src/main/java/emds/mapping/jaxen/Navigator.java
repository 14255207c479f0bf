/*
 * Lets jaxen walk mapping source trees. wrap turns a source node or source content into a jaxen
 * node, and the axis, name and string-value methods then dispatch on the node class: ElementNode,
 * DocumentNode, AttributeNode or TextNode. unwrap maps jaxen results back to source nodes, values
 * or content. Namespace, comment and processing-instruction nodes never occur, so their tests
 * always return false. parseXPath creates this package's XPath class, so expressions parsed
 * through the navigator get its mapping-context handling.
 */
package emds.mapping.jaxen;

import emds.mapping.data.StructuredContent;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenException;
import org.jaxen.JaxenRuntimeException;

/**
 * Jaxen navigator over the source nodes of a mapping ({@link StructuredNode}), so that XPath expressions
 * (filters, path expressions) can be evaluated on the source of a mapping. The nodes it works on are
 * {@link ElementNode}s and the attribute, text and document nodes made from them.
 */
public class Navigator extends DefaultNavigator
{
    private static final long serialVersionUID = 1L;


    public Navigator()
    {
    }


    /**
     * Makes the jaxen node for a source node or source content. Jaxen nodes are returned as they are.
     *
     * @param source a {@link StructuredNode}, {@link StructuredValue} or other {@link StructuredContent}
     * @return the jaxen node
     */
    public Object wrap(Object source)
    {
        // Each call creates a new ElementNode around the given source node.
        if (source instanceof StructuredNode)
        {
            return new ElementNode((StructuredNode)source);
        }
        if (source instanceof StructuredValue)
        {
            try
            {
                // A StructuredValue is wrapped as its root element. Exceptions from getRoot are
                // rethrown as unchecked JaxenRuntimeException because wrap declares none. A null
                // root falls through to the checks below.
                StructuredNode root = ((StructuredValue)source).getRoot();
                if (root != null)
                {
                    return new ElementNode(root);
                }
            }
            catch (Exception e)
            {
                throw new JaxenRuntimeException(e);
            }
        }
        if (source instanceof StructuredContent)
        {
            // Other content gets a document node from a fresh NodeCache, so each such call begins
            // a new tree of cached jaxen nodes.
            return new NodeCache().getDocument((StructuredContent)source);
        }
        // Objects of any other type are returned unchanged, such as jaxen nodes already wrapped or
        // atomic values like strings and numbers.
        return source;
    }


    /**
     * Turns a jaxen node back into what the mapping works with: element nodes into their source nodes,
     * attribute and text nodes into their values, document nodes into their source content.
     */
    public Object unwrap(Object node)
    {
        if (node instanceof ElementNode)
        {
            return ((ElementNode)node).getNode();
        }
        if (node instanceof AttributeNode)
        {
            return ((AttributeNode)node).getValue();
        }
        if (node instanceof TextNode)
        {
            return ((TextNode)node).getValue();
        }
        if (node instanceof DocumentNode)
        {
            return ((DocumentNode)node).getContent();
        }
        // Strings, numbers and booleans from XPath results pass through unchanged.
        return node;
    }


    @Override
    public Iterator<Object> getChildAxisIterator(Object contextNode)
    {
        if (contextNode instanceof ElementNode)
        {
            return ((ElementNode)contextNode).getChildren().iterator();
        }
        if (contextNode instanceof DocumentNode)
        {
            return ((DocumentNode)contextNode).getChildren().iterator();
        }
        // Attribute nodes, text nodes and any other objects have no children.
        return Collections.emptyIterator();
    }


    @Override
    public Object getParentNode(Object contextNode)
    {
        if (contextNode instanceof ElementNode)
        {
            return ((ElementNode)contextNode).getParentNode();
        }
        if (contextNode instanceof AttributeNode)
        {
            return ((AttributeNode)contextNode).getOwner();
        }
        if (contextNode instanceof TextNode)
        {
            return ((TextNode)contextNode).getOwner();
        }
        // Document nodes and unknown objects have no parent, which makes the document the top of
        // every ancestor walk.
        return null;
    }


    @Override
    public Iterator<Object> getParentAxisIterator(Object contextNode)
    {
        Object parent = getParentNode(contextNode);
        if (parent == null)
        {
            return Collections.emptyIterator();
        }
        // The parent axis holds at most one node: the result of getParentNode, or nothing when
        // that is null.
        return Collections.singletonList(parent).iterator();
    }


    @Override
    public Iterator<Object> getAttributeAxisIterator(Object contextNode)
    {
        if (contextNode instanceof ElementNode)
        {
            // Copied into a new List<Object> so the iterator has the type the override needs and
            // does not run over the element's own list.
            List<Object> attributes = new ArrayList<Object>(((ElementNode)contextNode).getAttributes());
            return attributes.iterator();
        }
        return Collections.emptyIterator();
    }


    @Override
    public Object getDocumentNode(Object contextNode)
    {
        Object node = contextNode;
        // Climbs parents until a DocumentNode is reached. If the chain ends first, for example for
        // an element whose tree has no document node, the result is null.
        while (node != null && !(node instanceof DocumentNode))
        {
            node = getParentNode(node);
        }
        return node;
    }


    /**
     * Builds the prefixed name; e.g. QName("urn:x", "item", "ns") gives "ns:item", and an empty
     * prefix gives just "item".
     */
    private static String prefixed(QName name)
    {
        String prefix = name.getPrefix();
        if (prefix == null || prefix.length() == 0)
        {
            return name.getLocalPart();
        }
        return prefix + ':' + name.getLocalPart();
    }


    @Override
    public String getElementNamespaceUri(Object element)
    {
        // The cast assumes an ElementNode; passing any other object throws ClassCastException. The
        // same holds for the name methods below on their node class.
        return ((ElementNode)element).getName().getNamespaceURI();
    }


    @Override
    public String getElementName(Object element)
    {
        return ((ElementNode)element).getName().getLocalPart();
    }


    @Override
    public String getElementQName(Object element)
    {
        return prefixed(((ElementNode)element).getName());
    }


    @Override
    public String getAttributeNamespaceUri(Object attr)
    {
        return ((AttributeNode)attr).getName().getNamespaceURI();
    }


    @Override
    public String getAttributeName(Object attr)
    {
        return ((AttributeNode)attr).getName().getLocalPart();
    }


    @Override
    public String getAttributeQName(Object attr)
    {
        return prefixed(((AttributeNode)attr).getName());
    }


    @Override
    public boolean isDocument(Object object)
    {
        return object instanceof DocumentNode;
    }


    @Override
    public boolean isElement(Object object)
    {
        return object instanceof ElementNode;
    }


    @Override
    public boolean isAttribute(Object object)
    {
        return object instanceof AttributeNode;
    }


    /**
     * Source trees carry no namespace, comment or processing-instruction nodes, so these tests are
     * always false and jaxen never yields such nodes.
     */
    @Override
    public boolean isNamespace(Object object)
    {
        return false;
    }


    @Override
    public boolean isComment(Object object)
    {
        return false;
    }


    @Override
    public boolean isText(Object object)
    {
        return object instanceof TextNode;
    }


    @Override
    public boolean isProcessingInstruction(Object object)
    {
        return false;
    }


    @Override
    public String getCommentStringValue(Object comment)
    {
        return "";
    }


    @Override
    public String getElementStringValue(Object element)
    {
        // Document nodes are accepted here too and return their own string value; anything else
        // must be an ElementNode.
        if (element instanceof DocumentNode)
        {
            return ((DocumentNode)element).getStringValue();
        }
        return ((ElementNode)element).getStringValue();
    }


    @Override
    public String getAttributeStringValue(Object attr)
    {
        return ((AttributeNode)attr).getValue();
    }


    @Override
    public String getNamespaceStringValue(Object ns)
    {
        return "";
    }


    @Override
    public String getTextStringValue(Object text)
    {
        return ((TextNode)text).getValue();
    }


    @Override
    public String getNamespacePrefix(Object ns)
    {
        // With no namespace nodes there is never a prefix to report.
        return null;
    }


    /**
     * The source nodes carry no namespace declarations: prefixes are resolved by the namespace context
     * of the mapping.
     */
    @Override
    public String translateNamespacePrefixToUri(String prefix, Object element)
    {
        return null;
    }


    @Override
    public org.jaxen.XPath parseXPath(String xpath) throws JaxenException
    {
        // Returns this package's XPath, so an expression parsed through the navigator reads only
        // its leading expression and resolves names through the mapping context.
        return new XPath(xpath);
    }
}
