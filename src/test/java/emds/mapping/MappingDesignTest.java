/*
 * Tests that design mappings from XML text, write them back and run them. construct parses a
 * stored mapping into a TreeMapping through MappingConstructor. write serializes it with
 * MappingEncoder in the stored layout. execute runs a mapping over a fixed two-item Order and
 * returns the produced XML. boot starts the server once for the class. The tests check that
 * writing is stable across a reread, that a node-valued path expression is written unchanged, that
 * a variable set before entry reaches an attribute, and that GenericMappingBuilder and
 * CopyMappingBuilder generate working models.
 */
package emds.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;

import emds.util.OrchestraFactoryLoader;

import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.data.StructuredNodeDom;
import emds.mapping.data.XMLDocumentConstructor;
import emds.mapping.expr.MappingContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.namespace.QName;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * MappingConstructor builds a TreeMapping from a stored mapping, its model is written back and reads
 * again the same; GenericMappingBuilder and CopyMappingBuilder map by name.
 */
class MappingDesignTest
{
    /**
     * Runs once, before any mapping of the class is constructed or executed.
     */
    @BeforeAll
    static void boot()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
    }

    static TreeMapping construct(InputStream in) throws Exception
    {
        XMLStreamReader reader = OrchestraFactoryLoader.newXMLInputFactory().createXMLStreamReader(in);
        // The scenario id "scenario1" matches the one execute passes to newContext; the test class
        // loader is handed to the constructor.
        return new MappingConstructor(reader, MappingDesignTest.class.getClassLoader(), "scenario1")
            .createMappingInstance();
    }

    /** Writes a mapping as it is stored: the mapping element, its source and target types and the model. */
    static String write(TreeMapping mapping) throws Exception
    {
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(out);
        MappingEncoder encoder = new MappingEncoder(writer, mapping.getNamespaceContext());
        // StAX allows namespaces and attributes only while the start tag is open, so the root
        // namespace context and the name must follow startElement before the typedefs write child
        // content.
        writer.writeStartDocument();
        encoder.startElement("mapping");
        encoder.writeRootNamespaceContext();
        encoder.writeAttribute("name", mapping.getMappingName());
        encoder.writeTypeDef("source", mapping.getSource());
        encoder.writeTypeDef("target", mapping.getTarget());
        mapping.writeModel(encoder);
        encoder.endElement();
        writer.writeEndDocument();
        // Closing the writer ends its output before the StringWriter is read.
        writer.close();
        return out.toString();
    }

    @Test
    void writtenModelReadsBackTheSame() throws Exception
    {
        TreeMapping mapping = construct(MappingDesignTest.class.getResourceAsStream("order_to_invoice.xml"));
        String written = write(mapping);
        TreeMapping again = construct(new ByteArrayInputStream(written.getBytes(StandardCharsets.UTF_8)));
        // The second write is compared with the first rather than with the input file, so
        // formatting differences in the resource do not matter, only the model round trip.
        assertEquals(written, write(again));
    }

    @Test
    void pathExpressionWithNodeResultIsWrittenWithoutType() throws Exception
    {
        // The target is a copy of SOURCE: "source" becomes "target", and every attribute value
        // starting with s becomes t, so se1..sa5 become te1..ta5. The model maps Item[1] onto the
        // target's id attribute ta5.
        String text = "<mapping xmlns=\"http://www.emds-ag.de/namespace/\" name=\"Node\">" + SOURCE
            + SOURCE.replace("source", "target").replace("\"s", "\"t") + "<model><rootMapping>"
            + "<pathExpr id=\"e1\">Item[1]</pathExpr><map destAttr=\"ta5\" sourceExpr=\"e1\"/></rootMapping></model></mapping>";
        String written = write(construct(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        assertTrue(written.contains("<pathExpr id=\"e1\">Item[1]</pathExpr>"), written);
    }

    /**
     * Order has unbounded Item children, each with Name (string) and Qty (int), plus a required id
     * attribute. Each declaration carries an id (se1 to se4 for elements, sa5 for the attribute),
     * and models refer to these ids.
     */
    static final String SOURCE = "<source name=\"Order\"><xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
        + "<xsd:element name=\"Order\" id=\"se1\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"Item\" minOccurs=\"0\" maxOccurs=\"unbounded\" id=\"se2\"><xsd:complexType><xsd:sequence>"
        + "<xsd:element name=\"Name\" type=\"xsd:string\" id=\"se3\"/><xsd:element name=\"Qty\" type=\"xsd:int\" id=\"se4\"/>"
        + "</xsd:sequence></xsd:complexType></xsd:element></xsd:sequence>"
        + "<xsd:attribute name=\"id\" type=\"xsd:string\" use=\"required\" id=\"sa5\"/></xsd:complexType></xsd:element>"
        + "</xsd:schema></source>";

    /** A mapping without a model between the source Order and a target of the same shape with other names. */
    static TreeMapping emptyMapping(String root, String item, String name, String qty, String id) throws Exception
    {
        // Only quoted values are replaced, so names change without touching ids or types. For
        // example, ("Delivery", "item", "name", "qty", "ID") yields a target Delivery with item,
        // name and qty children and an ID attribute, with ids te1 to ta5.
        String target = SOURCE.replace("source name", "target name").replace("\"se", "\"te").replace("\"sa", "\"ta")
            .replace("\"Order\"", "\"" + root + "\"").replace("\"Item\"", "\"" + item + "\"")
            .replace("\"Name\"", "\"" + name + "\"").replace("\"Qty\"", "\"" + qty + "\"")
            .replace("\"id\"", "\"" + id + "\"").replace("</source>", "</target>");
        String text = "<mapping xmlns=\"http://www.emds-ag.de/namespace/\" name=\"By" + root + "\">" + SOURCE + target
            + "<model/></mapping>";
        return construct(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Executes a designed mapping on the order and returns the target XML. */
    static String execute(TreeMapping mapping, Path dir) throws Exception
    {
        // Every expected output below derives from this Order: id 7, items apple with 2 and pear
        // with 5.
        String order = "<Order id=\"7\"><Item><Name>apple</Name><Qty>2</Qty></Item><Item><Name>pear</Name><Qty>5</Qty></Item></Order>";
        Document doc = XMLHelper.getDocumentBuilder().parse(new ByteArrayInputStream(order.getBytes(StandardCharsets.UTF_8)));
        ExecutableMapping executable = mapping.getExecutable();
        MappingContext context = mapping.newContext("scenario1", null);
        QName root = mapping.getTarget().getName();
        XMLDocumentConstructor constructor = new XMLDocumentConstructor(root);
        // The output file is named after the target root, for example Delivery.xml, so runs with
        // the same root reuse the file.
        File out = dir.resolve(root.getLocalPart() + ".xml").toFile();
        constructor.setOutputFile(out);
        // The root element is opened before execution and closed after it; close then finishes the
        // file that is read back.
        constructor.createElement(root, null);
        executable.execute(new StructuredNodeDom(doc.getDocumentElement()), context, constructor, 1);
        constructor.closeElement();
        constructor.close();
        // The XML declaration is stripped so the assertions compare only the elements.
        return Files.readString(out.toPath()).replaceAll("<\\?xml[^>]*\\?>", "");
    }

    @Test
    void designedMappingReadsVariable(@TempDir Path dir) throws Exception
    {
        // V is a string OUTPUT variable. The BEFORE_ENTER statement sets it to concat(@id, '!'),
        // and the varRef e1 reads V into the target attribute ta5, so id 7 becomes "7!".
        String text = "<mapping xmlns=\"http://www.emds-ag.de/namespace/\" name=\"Var\">" + SOURCE
            + SOURCE.replace("source", "target").replace("\"s", "\"t") + "<model><vardef name=\"V\" type=\"string\" "
            + "usage=\"OUTPUT\" required=\"false\"/><rootMapping><statement type=\"BEFORE_ENTER\">$V = concat(@id, '!');"
            + "</statement><varRef id=\"e1\">V</varRef><map destAttr=\"ta5\" sourceExpr=\"e1\"/></rootMapping></model></mapping>";
        assertEquals("<Order id=\"7!\"/>", execute(construct(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), dir));
    }

    @Test
    void buildersMapByName(@TempDir Path dir) throws Exception
    {
        // Passing true ignores case, so Item matches item and id matches ID, and the result copies
        // both items under the new names.
        TreeMapping generic = emptyMapping("Delivery", "item", "name", "qty", "ID");
        new GenericMappingBuilder(generic, true).generateNodeMappings();
        assertEquals("<Delivery ID=\"7\"><item><name>apple</name><qty>2</qty></item><item><name>pear</name><qty>5</qty></item></Delivery>",
            execute(generic, dir));
        // the generated model is written and reads back the same
        assertEquals(write(generic), write(construct(new ByteArrayInputStream(write(generic).getBytes(StandardCharsets.UTF_8)))));

        // names must match exactly unless case is ignored
        TreeMapping exact = emptyMapping("Delivery", "item", "name", "qty", "ID");
        // With case respected, no source attribute is named ID. The required target attribute
        // stays unmapped, and execution throws ConfigurationException with that message.
        new GenericMappingBuilder(exact, false).generateNodeMappings();
        Exception unmapped = assertThrows(ConfigurationException.class, () -> execute(exact, dir));
        assertTrue(unmapped.getMessage().contains("missing required attribute ID"), unmapped.getMessage());

        // the copy builder maps attributes by name and children by position
        TreeMapping copy = emptyMapping("Copy", "Entry", "N", "Q", "id");
        // Only the attribute id keeps its name; Entry, N and Q are filled from Item, Name and Qty
        // by position.
        new CopyMappingBuilder(copy).generateNodeMappings();
        assertEquals("<Copy id=\"7\"><Entry><N>apple</N><Q>2</Q></Entry><Entry><N>pear</N><Q>5</Q></Entry></Copy>",
            execute(copy, dir));
    }
}
