/*
 * Represents one attribute of an ElementNode for Jaxen, identified by owning element and attribute
 * name; the value is read from the source node on each getValue call and not kept.
 */
package emds.mapping.jaxen;

import emds.util.type.SimpleTypes;

import javax.xml.namespace.QName;

import org.jaxen.JaxenRuntimeException;

/**
 * Jaxen attribute node: one attribute of a source element.
 */
final class AttributeNode
{
    private final ElementNode owner;
    private final QName name;


    AttributeNode(ElementNode owner, QName name)
    {
        this.owner = owner;
        this.name = name;
    }


    ElementNode getOwner()
    {
        return owner;
    }


    QName getName()
    {
        return name;
    }


    String getValue()
    {
        try
        {
            // A missing or empty attribute gives the null default and so "", and exceptions of the
            // source node are rethrown as unchecked JaxenRuntimeException.
            Object value = owner.getNode().getAttrValue(name, SimpleTypes.STRING, null);
            return value == null ? "" : value.toString();
        }
        catch (Exception e)
        {
            throw new JaxenRuntimeException(e);
        }
    }


    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeNode))
        {
            return false;
        }
        AttributeNode other = (AttributeNode)obj;
        // Two instances with equal owner and name are equal, consistent with hashCode below.
        return owner.equals(other.owner) && name.equals(other.name);
    }


    @Override
    public int hashCode()
    {
        return owner.hashCode() * 31 + name.hashCode();
    }


    @Override
    public String toString()
    {
        return "AttributeNode[" + name + "=" + getValue() + "]";
    }
}
