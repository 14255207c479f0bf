/*
 * Tests that an XML Schema text decodes into a `RootElementDef` tree and that encoding that tree,
 * decoding the output and encoding it again gives the same text. It also checks that path
 * expressions resolve against the decoded tree, that the parser factory groups chained arithmetic
 * from the left, and that appinfo content with nested markup loads as plain text. The `decode` and
 * `encode` helpers are shared by all tests, and each test decodes its own tree from `XSD` or a
 * variant of it.
 */
package emds.mapping.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.mapping.expr.InternalParserFactory;
import emds.mapping.expr.ParserFactory;
import emds.mapping.expr.PathExpression;
import emds.util.OrchestraFactoryLoader;
import emds.util.SourcePos;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * TypeDecoder and TypeEncoder turn a message type into the mapping's element tree and back; path
 * expressions of the tree are parsed by InternalParserFactory.
 */
class TypeCodecTest
{
    static final String XSD = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xsd:element name=\"Order\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"Item\" minOccurs=\"0\" maxOccurs=\"unbounded\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"Name\" type=\"xsd:string\"/><xsd:element name=\"Qty\" type=\"xsd:int\"/>"
        + "</xsd:sequence></xsd:complexType></xsd:element></xsd:sequence>"
        + "<xsd:attribute name=\"id\" type=\"xsd:string\" use=\"required\"/></xsd:complexType></xsd:element></xsd:schema>";

    static RootElementDef decode(String xsd) throws Exception
    {
        // A new stream reader is created on each call, so every decode reads its text from the
        // start.
        return new TypeDecoder(OrchestraFactoryLoader.newXMLInputFactory().createXMLStreamReader(new StringReader(xsd)),
            true, "s", "scenario1", (ProcessScenarioReader) null).decode();
    }

    static String encode(RootElementDef def) throws Exception
    {
        StringWriter out = new StringWriter();
        // `newDefaultFactory` returns the JDK's built-in StAX writer factory whatever provider is
        // configured, so the encoded text does not depend on the classpath.
        XMLStreamWriter writer = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out);
        new TypeEncoder("UTF-8", writer, false).encode(def);
        writer.close();
        return out.toString();
    }

    @Test
    void encodedTypeDecodesTheSame() throws Exception
    {
        RootElementDef order = decode(XSD);
        String encoded = encode(order);
        assertTrue(encoded.contains("name=\"Qty\"") && encoded.contains("maxOccurs=\"unbounded\""), encoded);
        // Comparing the first encoding with the encoding of its decoded form checks that the round
        // trip is a fixed point, without needing equality on element definitions.
        assertEquals(encoded, encode(decode(encoded)));

        // The path steps from `Order` into `Item` and then to `Qty`; the attribute definition
        // returned is the one of the last step, even though `Item` repeats.
        PathExpression qty = InternalParserFactory.parsePathExpression(new SourcePos("Item/Qty", 1),
            order.getNamespaceContext(), "", order, null);
        assertEquals("Qty", qty.getAttributeDef().getSimpleName());
        assertEquals("id", InternalParserFactory.parsePathExpression(new SourcePos("@id", 1),
            order.getNamespaceContext(), "", order, null).getAttributeDef().getSimpleName());
        // `Price` is not declared under `Item`, so resolution fails while parsing with
        // `SyntaxException` rather than returning a path without a definition.
        assertThrows(SyntaxException.class, () -> InternalParserFactory.parsePathExpression(new SourcePos("Item/Price", 1),
            order.getNamespaceContext(), "", order, null));
    }

    @Test
    void chainedAdditionsGroupFromTheLeft() throws Exception
    {
        RootElementDef order = decode(XSD);
        ParserFactory factory = new InternalParserFactory(order);
        // 10 - 4 - 3 gives 3 only as (10 - 4) - 3, since right grouping would give 10 - (4 - 3) =
        // 9; likewise (8 - 2) + 1 = 7, where 8 - (2 + 1) would give 5.
        assertEquals(3, factory.getParser(new HashMap<>(), order, order).parse("10 - 4 - 3").evalToValue(null, null));
        assertEquals(7, factory.getParser(new HashMap<>(), order, order).parse("8 - 2 + 1").evalToValue(null, null));
    }

    @Test
    void externalAppInfoWithNestedElementLoads() throws Exception
    {
        // The annotation is placed just inside the `Order` element's start tag, and its appinfo
        // mixes text with a nested `b` element; the expected content joins "text ", "bold" and "
        // tail" with the markup dropped.
        RootElementDef order = decode(XSD.replace("<xsd:element name=\"Order\">", "<xsd:element name=\"Order\"><xsd:annotation>"
            + "<xsd:appinfo source=\"http://example.org/x\">text <b>bold</b> tail</xsd:appinfo></xsd:annotation>"));
        assertEquals("text bold tail", order.getAnnotation().getAppInfo(0).getContent());
    }
}
