/*
 * Turns an XML byte stream into a DOM document without comments or processing instructions, in one
 * of two ways. Without ignoreTrailingText the whole stream goes through a DOM parser, so anything
 * malformed after the root element fails the parse. With it, a StAX reader is walked event by
 * event and the tree is built by hand. That walk stops at the end tag that closes the root, so the
 * rest of the stream is never read. The XML message builder also calls
 * removeCommentsAndInstructions directly to strip trees built elsewhere.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.XMLHelper;
import emds.util.OrchestraFactoryLoader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML stream into a DOM document of a message: elements, attributes, namespace declarations,
 * text and CDATA; comments and processing instructions are left out. Text after the root element is
 * an error unless it is to be ignored; then the stream is read with StAX up to the end of the root
 * element, else parsed whole (keeping the encoding it declares).
 */
final class StaxDocumentBuilder
{
    private StaxDocumentBuilder()
    {
    }

    /**
     * @param in the XML stream (the encoding is taken from its declaration)
     * @param ignoreTrailingText true to stop reading at the end of the root element
     * @return the document
     * @throws TechnicalException if the stream is no well-formed XML
     */
    static Document parse(InputStream in, boolean ignoreTrailingText) throws TechnicalException
    {
        if (!ignoreTrailingText)
        {
            try
            {
                DocumentBuilder builder = XMLHelper.getDocumentBuilder();
                // The handler rethrows fatal errors so that the parse stops with the
                // SAXParseException, which is wrapped below together with its message.
                builder.setErrorHandler(new DefaultHandler()
                {
                    @Override
                    public void fatalError(SAXParseException e) throws SAXException
                    {
                        throw e;
                    }
                });
                Document document = builder.parse(in);
                // The DOM parser keeps comments and processing instructions, so they are stripped
                // afterwards to give the same tree shape as the StAX path.
                removeCommentsAndInstructions(document);
                return document;
            }
            catch (SAXException | IOException e)
            {
                throw new TechnicalException("the XML stream is not well-formed: " + e.getMessage(), e, false);
            }
        }
        XMLStreamReader reader = null;
        try
        {
            XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
            // With coalescing off, CDATA sections arrive as their own events and stay CDATA nodes.
            // Text may also arrive in several pieces, and each piece becomes its own text node.
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
            reader = factory.createXMLStreamReader(in);
            Document document = XMLHelper.getDocumentBuilder().newDocument();
            Node current = document;
            // depth counts the open elements and returns to 0 only at the root's end tag: for
            // <a><b/></a> it goes 1, 2, 1, 0.
            int depth = 0;
            boolean rootDone = false;
            while (!rootDone && reader.hasNext())
            {
                switch (reader.next())
                {
                    case XMLStreamConstants.START_ELEMENT:
                        current = current.appendChild(createElement(document, reader));
                        depth++;
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        current = current.getParentNode();
                        rootDone = --depth == 0;
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.SPACE:
                        // A DOM document cannot hold text directly, so whitespace before the root
                        // element (depth 0) is skipped.
                        if (depth > 0)
                        {
                            current.appendChild(document.createTextNode(reader.getText()));
                        }
                        break;
                    case XMLStreamConstants.CDATA:
                        current.appendChild(document.createCDATASection(reader.getText()));
                        break;
                    // Comments, processing instructions, the document start and the other
                    // remaining events add nothing to the tree.
                    default:
                        break;
                }
            }
            // The loop also ends when the stream runs out; if the root's end tag has not been seen
            // by then, the document is incomplete.
            if (!rootDone)
            {
                throw new TechnicalException("the XML stream has no complete root element", false);
            }
            while (!ignoreTrailingText && reader.hasNext())
            {
                reader.next();
            }
            return document;
        }
        catch (XMLStreamException e)
        {
            throw new TechnicalException("the XML stream is not well-formed: " + e.getMessage(), e, false);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    // Closing the reader does not close the underlying input stream, which stays
                    // with the caller. A failing close is ignored because the document is already
                    // built or an error is already on its way.
                    reader.close();
                }
                catch (XMLStreamException e)
                {
                    // nothing more to read
                }
            }
        }
    }

    /**
     * Removes the comments and processing instructions below a node.
     */
    static void removeCommentsAndInstructions(Node node)
    {
        Node child = node.getFirstChild();
        while (child != null)
        {
            // The next sibling is fetched before any removal, because a removed node loses its
            // sibling link and the walk would stop there.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE || child.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
            {
                node.removeChild(child);
            }
            else
            {
                // Kept nodes are searched recursively, so comments and instructions are removed at
                // any depth.
                removeCommentsAndInstructions(child);
            }
            child = next;
        }
    }

    private static Element createElement(Document document, XMLStreamReader reader)
    {
        // An empty namespace URI becomes null, so the element gets no namespace at all rather than
        // an empty one.
        Element element = document.createElementNS(emptyToNull(reader.getNamespaceURI()), qualified(reader.getPrefix(), reader.getLocalName()));
        for (int i = 0; i < reader.getNamespaceCount(); i++)
        {
            String prefix = reader.getNamespacePrefix(i);
            // Namespace declarations are copied as xmlns attributes so the tree serialises with
            // the same prefixes: the default one as "xmlns" and prefix p as "xmlns:p". A null URI
            // is written as "", which undeclares the prefix.
            element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                prefix == null || prefix.isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE : XMLConstants.XMLNS_ATTRIBUTE + ":" + prefix,
                reader.getNamespaceURI(i) == null ? "" : reader.getNamespaceURI(i));
        }
        for (int i = 0; i < reader.getAttributeCount(); i++)
        {
            element.setAttributeNS(emptyToNull(reader.getAttributeNamespace(i)),
                qualified(reader.getAttributePrefix(i), reader.getAttributeLocalName(i)), reader.getAttributeValue(i));
        }
        return element;
    }

    private static String qualified(String prefix, String localName)
    {
        // Joins prefix and local name: "p" and "item" give "p:item", and no prefix gives plain
        // "item".
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    private static String emptyToNull(String uri)
    {
        return uri == null || uri.isEmpty() ? null : uri;
    }
}
