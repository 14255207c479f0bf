package emds.epi.impl.util;

import emds.util.OrchestraFactoryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: namespace aware document builders, navigation among child elements by local name or qualified
 * name, text content, qualified names of nodes, serialization of nodes, XML character checks and the encoding
 * of a serialized document.
 */
public final class XMLHelper
{
    /** name that matches every element */
    private static final String ANY = "*";

    /** the encoding attribute of an XML declaration */
    private static final Pattern ENCODING_PATTERN =
        Pattern.compile("^<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z][A-Za-z0-9._\\-]*)[\"']");

    /** how many bytes of a stream are looked at to find its encoding */
    private static final int PROLOG_LENGTH = 512;

    private static final DocumentBuilderFactory BUILDER_FACTORY = OrchestraFactoryLoader.newXMLDocumentBuilderFactory();

    private static final TransformerFactory TRANSFORMER_FACTORY = TransformerFactory.newInstance();

    private XMLHelper()
    {
    }

    /**
     * @return a new namespace aware document builder (builders are not thread safe: one per use)
     * @throws IllegalStateException if the parser cannot be configured
     */
    public static DocumentBuilder getDocumentBuilder()
    {
        try
        {
            synchronized (BUILDER_FACTORY)
            {
                return BUILDER_FACTORY.newDocumentBuilder();
            }
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("cannot create a document builder", e);
        }
    }

    /**
     * Appends a child element holding a text to an element.
     *
     * @param document the document
     * @param parent the parent element
     * @param name the name of the new element
     * @param content its text, none if null
     */
    public static void createChildElementAndContent(Document document, Element parent, String name, String content)
    {
        Element child = document.createElement(name);
        if (content != null)
        {
            child.appendChild(document.createTextNode(content));
        }
        parent.appendChild(child);
    }

    /**
     * Returns the first child element with a local name.
     *
     * @param parent the parent element, may be null
     * @param localName the local name, "*" for any element
     * @return the element or null
     */
    public static Element getFirstChildElement(Element parent, String localName)
    {
        if (parent == null)
        {
            return null;
        }
        return findElement(parent.getFirstChild(), localName);
    }

    /**
     * Returns the first child element with a qualified name.
     *
     * @param parent the parent element, may be null
     * @param name the name: an empty namespace matches every namespace, the local part "*" every local name;
     *            null matches every element
     * @return the element or null
     */
    public static Element getFirstChildElement(Element parent, QName name)
    {
        if (parent == null)
        {
            return null;
        }
        return findElement(parent.getFirstChild(), name);
    }

    /**
     * Returns the next sibling element with a local name.
     *
     * @param element the element to start after, may be null
     * @param localName the local name, "*" for any element
     * @return the element or null
     */
    public static Element getNextSiblingElement(Element element, String localName)
    {
        if (element == null)
        {
            return null;
        }
        return findElement(element.getNextSibling(), localName);
    }

    /**
     * Returns the next sibling element with a qualified name.
     *
     * @param element the element to start after, may be null
     * @param name the name, matched as in {@link #getFirstChildElement(Element, QName)}
     * @return the element or null
     */
    public static Element getNextSiblingElement(Element element, QName name)
    {
        if (element == null)
        {
            return null;
        }
        return findElement(element.getNextSibling(), name);
    }

    /**
     * Returns the text of the first child element with a local name.
     *
     * @param parent the parent element
     * @param localName the local name
     * @return the text, or null if there is no such element
     */
    public static String getChildAndContent(Element parent, String localName)
    {
        Element child = getFirstChildElement(parent, localName);
        return child != null ? getTextContent(child) : null;
    }

    /**
     * Returns the text of the first child element with a qualified name.
     *
     * @param parent the parent element
     * @param name the name, matched as in {@link #getFirstChildElement(Element, QName)}
     * @return the text, or null if there is no such element
     */
    public static String getChildAndContent(Element parent, QName name)
    {
        Element child = getFirstChildElement(parent, name);
        return child != null ? getTextContent(child) : null;
    }

    /**
     * Returns the text of an element: its text and CDATA children joined.
     *
     * @param element the element, may be null
     * @return the text, empty if it has none, null if the element is null
     */
    public static String getTextContent(Element element)
    {
        if (element == null)
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                builder.append(child.getNodeValue());
            }
            else if (type == Node.ENTITY_REFERENCE_NODE)
            {
                builder.append(child.getTextContent());
            }
        }
        return builder.toString();
    }

    /**
     * Returns the qualified name of an element or attribute.
     *
     * @param node the node
     * @return its name with namespace and prefix ("" where it has none)
     */
    public static QName getQName(Node node)
    {
        String namespace = node.getNamespaceURI();
        String prefix = node.getPrefix();
        return new QName(namespace != null ? namespace : "", localName(node), prefix != null ? prefix : "");
    }

    /**
     * Builds the qualified name of a SAX event.
     *
     * @param uri the namespace URI, may be null
     * @param localName the local name, may be empty if the parser is not namespace aware
     * @param qualifiedName the prefixed name
     * @return the name
     */
    public static QName getQName(String uri, String localName, String qualifiedName)
    {
        String prefix = "";
        String local = localName;
        if (qualifiedName != null)
        {
            int colon = qualifiedName.indexOf(':');
            if (colon > 0)
            {
                prefix = qualifiedName.substring(0, colon);
            }
            if (local == null || local.isEmpty())
            {
                local = qualifiedName.substring(colon + 1);
            }
        }
        return new QName(uri != null ? uri : "", local != null ? local : "", prefix);
    }

    /**
     * Tells whether a character may stand in an XML 1.0 document (surrogates count as valid: they are halves of
     * characters beyond the basic plane).
     *
     * @param c the character
     * @return true if it is valid
     */
    public static boolean isValidXMLChar(char c)
    {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xFFFD);
    }

    /**
     * Makes a text valid XML content by dropping the characters that XML 1.0 does not allow (control
     * characters, unpaired surrogates, U+FFFE and U+FFFF).
     *
     * @param text the text, may be null
     * @return the text without invalid characters
     */
    public static String getXMLString(String text)
    {
        if (text == null)
        {
            return null;
        }
        StringBuilder builder = null;
        int length = text.length();
        for (int i = 0; i < length; i++)
        {
            char c = text.charAt(i);
            boolean valid;
            int width = 1;
            if (Character.isHighSurrogate(c))
            {
                valid = i + 1 < length && Character.isLowSurrogate(text.charAt(i + 1));
                width = valid ? 2 : 1;
            }
            else
            {
                valid = !Character.isLowSurrogate(c) && isValidXMLChar(c);
            }
            if (!valid && builder == null)
            {
                builder = new StringBuilder(length);
                builder.append(text, 0, i);
            }
            if (valid && builder != null)
            {
                builder.append(text, i, i + width);
            }
            i += width - 1;
        }
        return builder != null ? builder.toString() : text;
    }

    /**
     * Finds the encoding of a serialized XML document from its byte order mark or XML declaration. The stream
     * is reset to its start if it supports marks; otherwise the bytes looked at are consumed.
     *
     * @param in the stream
     * @param defaultEncoding the encoding if none is declared
     * @return the encoding
     * @throws IOException if reading fails
     */
    public static String inferEncoding(InputStream in, String defaultEncoding) throws IOException
    {
        boolean marked = in.markSupported();
        if (marked)
        {
            in.mark(PROLOG_LENGTH);
        }
        byte[] prolog = new byte[PROLOG_LENGTH];
        int length = 0;
        try
        {
            int count;
            while (length < PROLOG_LENGTH && (count = in.read(prolog, length, PROLOG_LENGTH - length)) > 0)
            {
                length += count;
            }
        }
        finally
        {
            if (marked)
            {
                in.reset();
            }
        }
        if (length >= 3 && (prolog[0] & 0xFF) == 0xEF && (prolog[1] & 0xFF) == 0xBB && (prolog[2] & 0xFF) == 0xBF)
        {
            return "UTF-8";
        }
        if (length >= 2 && (prolog[0] & 0xFF) == 0xFE && (prolog[1] & 0xFF) == 0xFF)
        {
            return "UTF-16BE";
        }
        if (length >= 2 && (prolog[0] & 0xFF) == 0xFF && (prolog[1] & 0xFF) == 0xFE)
        {
            return "UTF-16LE";
        }
        if (length >= 4 && prolog[0] == 0 && prolog[1] == '<' && prolog[2] == 0 && prolog[3] == '?')
        {
            return "UTF-16BE";
        }
        if (length >= 4 && prolog[0] == '<' && prolog[1] == 0 && prolog[2] == '?' && prolog[3] == 0)
        {
            return "UTF-16LE";
        }
        String start = new String(prolog, 0, length, StandardCharsets.ISO_8859_1);
        Matcher matcher = ENCODING_PATTERN.matcher(start);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        return defaultEncoding;
    }

    /**
     * Creates a transformer that serializes a DOM tree.
     *
     * @param encoding the output encoding
     * @param writeXMLDeclaration whether an XML declaration is written
     * @param version the XML version of the declaration
     * @param indent "yes" to indent, "no" otherwise
     * @return the transformer
     * @throws IllegalStateException if the transformer cannot be configured
     */
    public static Transformer getTransformer(String encoding, boolean writeXMLDeclaration, String version,
        String indent)
    {
        Transformer transformer;
        try
        {
            synchronized (TRANSFORMER_FACTORY)
            {
                transformer = TRANSFORMER_FACTORY.newTransformer();
            }
        }
        catch (TransformerConfigurationException e)
        {
            throw new IllegalStateException("cannot create an XML transformer", e);
        }
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        if (encoding != null)
        {
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        }
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, writeXMLDeclaration ? "no" : "yes");
        if (version != null)
        {
            transformer.setOutputProperty(OutputKeys.VERSION, version);
        }
        if (indent != null)
        {
            transformer.setOutputProperty(OutputKeys.INDENT, indent);
        }
        return transformer;
    }

    /**
     * Writes a document in UTF-8 with XML declaration.
     *
     * @param out the target, not closed
     * @param document the document
     * @throws IOException if writing fails
     */
    public static void writeNode(OutputStream out, Document document) throws IOException
    {
        try
        {
            writeNode(out, document, "UTF-8", true);
        }
        catch (TransformerException e)
        {
            throw new IOException("failed to write XML document", e);
        }
    }

    /**
     * Writes a node to a stream, without indentation.
     *
     * @param out the target, not closed
     * @param node the node (document or element)
     * @param encoding the encoding
     * @param writeXMLDeclaration whether an XML declaration is written
     * @throws TransformerException if serializing fails
     */
    public static void writeNode(OutputStream out, Node node, String encoding, boolean writeXMLDeclaration)
        throws TransformerException
    {
        writeNode(out, node, encoding, writeXMLDeclaration, "1.0", "no");
    }

    /**
     * Writes a node to a writer, without indentation; the encoding is only written in the declaration.
     *
     * @param writer the target, not closed
     * @param node the node (document or element)
     * @param encoding the encoding named in the declaration
     * @param writeXMLDeclaration whether an XML declaration is written
     * @throws TransformerException if serializing fails
     */
    public static void writeNode(Writer writer, Node node, String encoding, boolean writeXMLDeclaration)
        throws TransformerException
    {
        getTransformer(encoding, writeXMLDeclaration, "1.0", "no").transform(sourceOf(node, encoding),
            new StreamResult(writer));
    }

    /**
     * Writes a node to a stream.
     *
     * @param out the target, not closed
     * @param node the node (document or element)
     * @param encoding the encoding
     * @param writeXMLDeclaration whether an XML declaration is written
     * @param version the XML version of the declaration
     * @param indent "yes" to indent, "no" otherwise
     * @throws TransformerException if serializing fails
     */
    public static void writeNode(OutputStream out, Node node, String encoding, boolean writeXMLDeclaration,
        String version, String indent) throws TransformerException
    {
        getTransformer(encoding, writeXMLDeclaration, version, indent).transform(sourceOf(node, encoding),
            new StreamResult(out));
    }

    /**
     * The source to serialize a node from. The JDK's transformer writes a parsed document in the encoding it
     * was read in, whatever encoding is asked for; such a document is serialized from a copy without it.
     */
    public static DOMSource sourceOf(Node node, String encoding)
    {
        if (!(node instanceof Document))
        {
            return new DOMSource(node);
        }
        Document document = (Document) node;
        String documentEncoding = document.getXmlEncoding();
        if (documentEncoding == null || encoding == null || documentEncoding.equalsIgnoreCase(encoding))
        {
            return new DOMSource(document);
        }
        Document copy = getDocumentBuilder().newDocument();
        copy.setXmlStandalone(document.getXmlStandalone());
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() != Node.DOCUMENT_TYPE_NODE)
            {
                copy.appendChild(copy.importNode(child, true));
            }
        }
        return new DOMSource(copy);
    }

    /**
     * Finds the first element from a node on along its siblings with a local name.
     */
    private static Element findElement(Node start, String localName)
    {
        for (Node node = start; node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE
                && (ANY.equals(localName) || localName.equals(localName(node)) || localName.equals(node.getNodeName())))
            {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Finds the first element from a node on along its siblings with a qualified name.
     */
    private static Element findElement(Node start, QName name)
    {
        for (Node node = start; node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE && matches(node, name))
            {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * Tells whether an element has a qualified name; see {@link #getFirstChildElement(Element, QName)}.
     */
    private static boolean matches(Node node, QName name)
    {
        if (name == null)
        {
            return true;
        }
        String local = name.getLocalPart();
        if (!ANY.equals(local) && !local.equals(localName(node)))
        {
            return false;
        }
        String namespace = name.getNamespaceURI();
        if (namespace == null || namespace.isEmpty())
        {
            return true;
        }
        return namespace.equals(node.getNamespaceURI());
    }

    /**
     * The local name of a node, also for nodes of a parser that is not namespace aware.
     */
    private static String localName(Node node)
    {
        String local = node.getLocalName();
        if (local != null)
        {
            return local;
        }
        String name = node.getNodeName();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }
}
