package emds.mapping.type;

import emds.util.type.SimpleType;

import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An object that has a content (an element or an anonymous type used as a
 * complex element type). This is the main interface of XML element processing
 * which is a tree structure. - Each element (or anonymous type) can hold a
 * content which is either represented by an simple value or by a list of
 * elements. - Each element can have attribute items. - The name of an element
 * (or an anonymous item) is a simple name because The interface cannot only be
 * used for XML but also for JSON or other tree-oriented structures. The child
 * elements are held as list.
 * 
 */
public interface ContentDef {

    /**
     * Gets a simple name of the def (without namespace and wrapping).
     * 
     * @return --
     *         The simple name
     */
    String getDisplayName();

    /**
     * Gets the type that is used to code the content of this element item. This
     * can be a simple type or a reference to a complex type
     * 
     * @return --
     *         The content type
     */
    SimpleTypeDefInterface getContentType();

    /**
     * Gets the value type of the simple value of this item. If the element item is
     * built by a simple type definition it has the value type of this simple type
     * otherwise the value type is undefined (null)
     * 
     * @return --
     *         The simple value type
     */
    SimpleType getValueType();

    /**
     * Gets the position of a child element within the children of this item.
     * 
     * @param childDef --
     *                The child element
     * @return --
     *         The position, -1 if not a child of this element
     */
    int getPositionOf(ContentDef childDef);

    /**
     * Gets the number of child defs
     * 
     * @return --
     *         the child def number
     */
    int getChildDefCount();

    /**
     * Gets the child definitions. For elements with simple content types a empty
     * list is returned. A element with mixed content has an enumeration plus an
     * content value
     * 
     * @return --
     *         The list of child definitions
     */
    List<? extends ContentDef> getChildDefs();

    /**
     * Checks if the element allows an order of its child elements. In XML child
     * elements are always ordered. But for example in JSON no order exists. Then
     * the parsers need to provide an order number and need to sort the element
     * accordingly.
     * 
     * @return --
     *         true if an order is stored for child elements.
     */
    boolean hasChildOrder();

    /**
     * Gets the nesting of element i.e. How much parents within the same scope it
     * has.
     * 
     * @return --
     *         The depth
     */
    int getDepth();

    /**
     * Checks if this element is a child of the specified element.
     * 
     * @param parentDef
     *                --
     *                The assumed parent element
     * @return --
     *         The result
     */
    boolean isChildOf(ContentDef parentDef);

    /**
     * Check if this declaration is descendant of the specified element.
     * 
     * @param ancestor --
     *                The ancestor element
     * @return --
     *         true if ancestor is an ancestor of this
     */
    boolean isDescendantOf(ContentDef ancestor);

    /**
     * Looks up the child definition with the specified name. This method doesn't
     * follow substitutions
     * 
     * @param childName
     *                --
     *                The name of the child element to search
     * @return --
     *         The child declaration or null if not found or the name is ambiguous.
     */
    XMLElementDef lookupChildDef(QName childName);

    /**
     * Gets the number of XML attributes of this element.
     * 
     * @return --
     *         the attribute number
     */
    int getXMLAttributeCount();

    /**
     * Gets the XML attribute definitions of this element.
     * 
     * @return --
     *         The attribute declarations
     */
    Collection<? extends AttributeDef> getXMLAttributeDefs();

    /**
     * Looks up the XML attribute definition with the specified qualified name.
     * 
     * @param name --
     *                The name of the attribute to search
     * @return --
     *         The attribute declaration or null if not found.
     */
    AttributeDef lookupXMLAttributeDef(QName name);
}
