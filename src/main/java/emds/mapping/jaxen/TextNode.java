/*
 * Represents the text child of an ElementNode. It holds only its owner, reads the value from it on
 * each call, and two text nodes are equal when their owners are equal.
 */
package emds.mapping.jaxen;

/**
 * Jaxen text node: the value of a source element without child elements.
 */
final class TextNode
{
    private final ElementNode owner;


    TextNode(ElementNode owner)
    {
        this.owner = owner;
    }


    ElementNode getOwner()
    {
        return owner;
    }


    String getValue()
    {
        return owner.getOwnValue();
    }


    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TextNode && owner.equals(((TextNode)obj).owner);
    }


    @Override
    public int hashCode()
    {
        // The +7 keeps the hash apart from the owner's own hash, so a text node and its element
        // differ as keys in a shared map.
        return owner.hashCode() + 7;
    }


    @Override
    public String toString()
    {
        return "TextNode[" + getValue() + "]";
    }
}
