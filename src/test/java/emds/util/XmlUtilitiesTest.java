/*
 * Exercises three XML helpers through round trips. The encoder writes to a StAX writer over a
 * string, and the exact text is compared. The DOM serializer's output is parsed again with a
 * namespace aware parser and checked node by node. The SAX builder's document is inspected
 * directly, and a broken input must fail.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.mapping.type.BasicNamespaceContext;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * The XML writers and builders: the indenting encoder, the DOM to StAX serializer and the SAX
 * based document builder.
 */
class XmlUtilitiesTest
{
    private static final String XSD = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    @Test
    void encoderIndentsAndPrefixesNames() throws Exception
    {
        StringWriter text = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
        XMLEncoder encoder = new XMLEncoder(writer);
        // The prefix is bound before the first element is started, so every name in the XSD
        // namespace is written as "xs:" plus its local part.
        encoder.setNamespace("xs", XSD);
        encoder.startElement(new QName(XSD, "schema"));
        // Called right after the root is started; the expected text shows that this puts the
        // single xmlns:xs declaration on the root element.
        encoder.writeRootNamespaceContext();
        encoder.startElement(new QName(XSD, "element"));
        encoder.writeAttribute("name", "order");
        // A QName attribute value is written with its bound prefix, which gives type="xs:string"
        // rather than the namespace URI.
        encoder.writeAttribute("type", new QName(XSD, "string"));
        encoder.endElement();
        encoder.endElement();
        writer.flush();
        // Each element starts on a new line, indented two spaces per level, with the root already
        // at two spaces. The childless element is closed with "/>".
        assertEquals("\n  <xs:schema xmlns:xs=\"" + XSD + "\">\n    <xs:element name=\"order\" type=\"xs:string\"/>"
            + "\n  </xs:schema>", text.toString());
    }

    @Test
    void domIsSerializedWithItsNamespaces() throws Exception
    {
        // The root uses a prefixed namespace while its children inherit a default one. The escaped
        // ampersand, the comment and the empty element cover escaping and nodes that are not
        // elements.
        String xml = "<o:order xmlns:o=\"urn:o\" xmlns=\"urn:d\" id=\"7\"><item o:n=\"1\">a&amp;b</item><!--c--><empty/></o:order>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI returns null and the namespace assertions
        // below could not hold.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        StringWriter text = new StringWriter();
        new Dom2StaxSerializer(XMLOutputFactory.newInstance().createXMLStreamWriter(text), "UTF-8").output(doc, "1.0");
        // Parsing the output again proves it is well-formed XML and keeps the namespaces,
        // independent of how the serializer spells its prefixes.
        Document back = factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)));

        Element root = back.getDocumentElement();
        assertEquals("urn:o", root.getNamespaceURI());
        assertEquals("7", root.getAttribute("id"));
        // The first child is the item element because the input has no whitespace text between
        // tags.
        Element item = (Element) root.getFirstChild();
        assertEquals("urn:d", item.getNamespaceURI());
        assertEquals("1", item.getAttributeNS("urn:o", "n"));
        assertEquals("a&b", item.getTextContent());
        // The last child is <empty/>; it must keep the inherited default namespace even though a
        // comment node precedes it.
        assertEquals("urn:d", ((Element) root.getLastChild()).getNamespaceURI());
    }

    @Test
    void saxBuilderMakesTheDocumentAndReportsBrokenXml() throws Exception
    {
        String xml = "<m:msg xmlns:m=\"urn:m\"><head kind=\"x\">t</head><body/></m:msg>";
        Document doc = new SaxBasedDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        assertEquals("urn:m", root.getNamespaceURI());
        assertEquals("msg", root.getLocalName());
        Element head = (Element) root.getFirstChild();
        assertEquals("x", head.getAttribute("kind"));
        assertEquals("t", head.getTextContent());
        assertEquals("body", root.getLastChild().getNodeName());

        // The unclosed b element must surface as SAXParseException instead of a partly built
        // document.
        assertThrows(SAXParseException.class,
            () -> new SaxBasedDocumentBuilder().parse(new ByteArrayInputStream("<a><b></a>".getBytes(StandardCharsets.UTF_8))));
    }
}
