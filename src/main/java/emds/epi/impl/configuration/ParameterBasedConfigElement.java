/*
 * Wraps one DOM element to answer configuration lookups: attributes come straight from the
 * element, and children are found by walking only its direct child nodes and comparing the names
 * given by nameOf. Every child lookup builds new wrapper objects and nothing is cached, so changes
 * to the DOM show up in later calls.
 */
package emds.epi.impl.configuration;

import emds.epi.decl.server.baseservices.ConfigurationElement;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A configuration element over a DOM element: attributes, text and child elements are read from the
 * element. Child elements are matched by their local name (or node name without namespaces).
 */
public class ParameterBasedConfigElement implements ConfigurationElement
{
    private final Element element;

    /**
     * @param element the DOM element holding the configuration
     */
    public ParameterBasedConfigElement(Element element)
    {
        // Rejecting null here lets every other method use the element without checks.
        if (element == null)
        {
            throw new IllegalArgumentException("configuration element is null");
        }
        this.element = element;
    }

    /**
     * @return the name of the element
     */
    public String getName()
    {
        return nameOf(element);
    }

    @Override
    public String getAttribute(String name)
    {
        // Under DOM rules a missing attribute yields an empty string, not null.
        return element.getAttribute(name);
    }

    @Override
    public String getAttribute(String name, String defaultValue)
    {
        // Presence is tested rather than emptiness, so an attribute written with an empty value
        // returns "" instead of the default.
        if (!element.hasAttribute(name))
        {
            return defaultValue;
        }
        return element.getAttribute(name);
    }

    @Override
    public boolean hasAttribute(String name)
    {
        return element.hasAttribute(name);
    }

    @Override
    public ConfigurationElement getChild(String name)
    {
        // Only direct children are scanned and the first element with the name wins; text and
        // comment nodes fail the node type test.
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(child)))
            {
                return new ParameterBasedConfigElement((Element) child);
            }
        }
        // Null when no direct child element has the name.
        return null;
    }

    @Override
    public List<ConfigurationElement> getChildElements(String name)
    {
        // An empty list, never null, when nothing matches; document order is kept.
        List<ConfigurationElement> result = new ArrayList<ConfigurationElement>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(child)))
            {
                result.add(new ParameterBasedConfigElement((Element) child));
            }
        }
        return result;
    }

    @Override
    public String getChildContent(String name)
    {
        ConfigurationElement child = getChild(name);
        if (child == null)
        {
            return null;
        }
        return child.getContent();
    }

    @Override
    public String getContent()
    {
        // getTextContent joins the text of all descendants, so nested elements contribute their
        // text too; only the outer whitespace is trimmed.
        String text = element.getTextContent();
        return text == null ? "" : text.trim();
    }

    @Override
    public String toString()
    {
        return "<" + getName() + ">";
    }

    private static String nameOf(Node node)
    {
        String localName = node.getLocalName();
        // The local name is null for nodes built without namespace awareness, so the node name is
        // used, which may carry a prefix such as "p:item".
        return localName != null ? localName : node.getNodeName();
    }
}
