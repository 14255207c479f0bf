package emds.epi.decl.server.baseservices;

import java.util.List;

/**
 * Read access to one element of the service configuration: its attributes, its text and its child elements.
 */
public interface ConfigurationElement
{
    /**
     * Returns the value of an attribute.
     * 
     * @param name the attribute name
     * @return the value, or an empty string if the element has no such attribute
     */
    String getAttribute(String name);

    /**
     * Returns the value of an attribute or a default.
     * 
     * @param name the attribute name
     * @param defaultValue the value returned if the element has no such attribute
     * @return the value, or <code>defaultValue</code> if the element has no such attribute
     */
    String getAttribute(String name, String defaultValue);

    /**
     * Checks whether the element has an attribute.
     * 
     * @param name the attribute name
     * @return <code>true</code> if the attribute is present
     */
    boolean hasAttribute(String name);

    /**
     * Returns the first child element with the given name.
     * 
     * @param name the element name
     * @return the child, or <code>null</code> if there is none
     */
    ConfigurationElement getChild(String name);

    /**
     * Returns all child elements with the given name, in document order.
     * 
     * @param name the element name
     * @return the children, an empty list if there are none
     */
    List<ConfigurationElement> getChildElements(String name);

    /**
     * Returns the text of the first child element with the given name.
     * 
     * @param name the element name
     * @return the trimmed text of the child, or <code>null</code> if there is no such child
     */
    String getChildContent(String name);

    /**
     * Returns the text of this element.
     * 
     * @return the trimmed text content, an empty string if the element has no text
     */
    String getContent();
}
