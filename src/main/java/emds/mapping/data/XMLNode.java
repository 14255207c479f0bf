/*
 * Builds and reads an in-memory element tree: initFrom pulls the attributes, text and nested
 * elements of one element from a StAX reader, recursing into each child start tag, and the read
 * methods expose the result through the StructuredNode interface. Children form a singly linked
 * list held by firstChild, lastChild and each child's nextSibling, so appending takes constant
 * time and every iteration walks forward from firstChild. Text pieces collect in one
 * StringBuilder; getText hides pure white space when the element also has children, and the typed
 * getters fall back to a default value.
 */
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Element of an in-memory XML document ({@link XMLDocument}): name, attributes, text value and child elements.
 */
public class XMLNode implements StructuredNode
{
    /**
     * Not final because initFrom replaces the constructor's name with the name of the start tag it
     * reads.
     */
    private QName name;
    private final XMLDocument document;
    private XMLNode parent;
    /**
     * Head and tail of the child list; lastChild lets addChild append without walking the list.
     */
    private XMLNode firstChild;
    private XMLNode lastChild;
    /** the next element with the same parent */
    XMLNode nextSibling;
    /**
     * Created on the first setAttribute; null means the element has no attributes, and the
     * LinkedHashMap keeps them in document order.
     */
    private Map<QName, String> attributes;
    /**
     * Stays null until text is appended, in which case getText returns "".
     */
    private StringBuilder text;


    public XMLNode(QName name, XMLDocument document)
    {
        this.name = name;
        this.document = document;
    }


    /**
     * Reads the attributes, text and child elements of this element. The reader must stand on the start tag
     * of the element; it is left on its end tag. The name is taken from the start tag.
     */
    public void initFrom(XMLStreamReader reader) throws XMLStreamException
    {
        // Passing null for namespace and local name accepts any element; the reader must only be
        // on a START_ELEMENT, otherwise an XMLStreamException is thrown.
        reader.require(XMLStreamConstants.START_ELEMENT, null, null);
        name = reader.getName();
        int attrCount = reader.getAttributeCount();
        for (int index = 0; index < attrCount; index++)
        {
            setAttribute(reader.getAttributeName(index), reader.getAttributeValue(index));
        }
        // Each pass takes one event; a nested start tag is handed to the new child, whose initFrom
        // returns only after it has consumed its own end tag, so this loop then goes on after the
        // child.
        while (true)
        {
            int event = reader.next();
            switch (event)
            {
            case XMLStreamConstants.START_ELEMENT:
            {
                XMLNode child = new XMLNode(reader.getName(), document);
                addChild(child);
                child.initFrom(reader);
                break;
            }
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
            case XMLStreamConstants.SPACE:
            case XMLStreamConstants.ENTITY_REFERENCE:
                // Text before, between and after child elements all goes into the same value, e.g.
                // <a>x<b/>y</a> gives a the text "xy".
                appendText(reader.getText());
                break;
            case XMLStreamConstants.END_ELEMENT:
                // Because children consume their own end tags, the end tag seen here is the one of
                // this element.
                return;
            case XMLStreamConstants.END_DOCUMENT:
                throw new XMLStreamException("unexpected end of document in element " + name);
            default:
                // comments and processing instructions carry no content
                break;
            }
        }
    }


    /**
     * @return the document the element belongs to
     */
    public XMLDocument getDocument()
    {
        return document;
    }


    public String getLocalname()
    {
        return name.getLocalPart();
    }


    @Override
    public QName getName()
    {
        return name;
    }


    @Override
    public StructuredNode getParent()
    {
        return parent;
    }


    /**
     * Appends a child element.
     */
    public void addChild(XMLNode child)
    {
        // Clearing nextSibling makes the appended child the end of the list.
        child.parent = this;
        child.nextSibling = null;
        // An empty list has no lastChild, so the child becomes both head and tail.
        if (lastChild == null)
        {
            firstChild = child;
        }
        else
        {
            lastChild.nextSibling = child;
        }
        lastChild = child;
    }


    /**
     * Sets (or replaces) the value of an attribute.
     */
    public void setAttribute(QName attrName, String value)
    {
        if (attributes == null)
        {
            attributes = new LinkedHashMap<QName, String>();
        }
        // Replacing a value keeps the attribute at its first position in the insertion order.
        attributes.put(attrName, value);
    }


    /**
     * Appends text to the value of the element.
     */
    public void appendText(String content)
    {
        // Null content is ignored and creates no builder.
        if (content == null)
        {
            return;
        }
        if (text == null)
        {
            text = new StringBuilder(content.length());
        }
        text.append(content);
    }


    /**
     * @return the text of the element; for an element with children only if it is more than white space
     */
    public String getText()
    {
        if (text == null)
        {
            return "";
        }
        String value = text.toString();
        // For mixed content such as <a> <b/> </a> the indentation is dropped and "" returned; an
        // element without children returns white space unchanged.
        if (firstChild != null && value.trim().length() == 0)
        {
            return "";
        }
        return value;
    }


    /**
     * @return the attribute values by name (insertion order)
     */
    public Map<QName, String> getAttributes()
    {
        if (attributes == null)
        {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(attributes);
    }


    @Override
    public boolean hasChildren()
    {
        return firstChild != null;
    }


    @Override
    public Object getNodeValue(SimpleType valueType, Object defaultValue) throws Exception
    {
        String value = getText();
        // A non-null default replaces an empty text; with a null default an empty text is returned
        // as "" or passed to the cast.
        if (defaultValue != null && value.length() == 0)
        {
            return defaultValue;
        }
        if (valueType == null)
        {
            return value;
        }
        return valueType.cast(value);
    }


    @Override
    public NodeIterator getChildren()
    {
        return new SiblingIterator(firstChild);
    }


    @Override
    public NodeIterator selectChildren(QName elementName) throws EpiBaseException
    {
        return new FilterNodeIterator(getChildren(), elementName);
    }


    @Override
    public NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException
    {
        // Starts at this element's next sibling, so only later siblings with the given name are
        // returned.
        return new FilterNodeIterator(new SiblingIterator(nextSibling), elementName);
    }


    @Override
    public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception
    {
        for (XMLNode child = firstChild; child != null; child = child.nextSibling)
        {
            // Only the first child with the name is used; with no such child the result is null,
            // not the default.
            if (elementName.equals(child.name))
            {
                return child.getNodeValue(valueType, defaultValue);
            }
        }
        return null;
    }


    @Override
    public Collection<QName> getAttributeNames()
    {
        if (attributes == null)
        {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(attributes.keySet());
    }


    @Override
    public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception
    {
        // Unlike getNodeValue, a missing and an empty attribute both give the default, even when
        // that default is null.
        String value = attributes == null ? null : attributes.get(attrName);
        if (value == null || value.length() == 0)
        {
            return defaultValue;
        }
        if (valueType == null)
        {
            return value;
        }
        return valueType.cast(value);
    }


    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(80);
        builder.append('<').append(name.getLocalPart()).append('>');
        // Only elements without children show their text; others are abbreviated to "....".
        if (firstChild == null)
        {
            builder.append(getText());
        }
        else
        {
            builder.append("....");
        }
        builder.append("</").append(name.getLocalPart()).append('>');
        return builder.toString();
    }
}
