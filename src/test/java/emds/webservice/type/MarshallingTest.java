/*
 * Tests that an interface analyzed by WSServiceAnalyzer carries a call through XML in both
 * directions and can be described as schema and WSDL. The roundTrip helper analyzes Sample and
 * writes the arguments into a request document. It then serves that request against a reflection
 * proxy, which copies the decoded arguments into a caller-supplied array and returns or throws a
 * chosen result. Finally it reads the response back. The tests check values, subclasses, nulls,
 * faults and field skipping along that path. A separate test renders the description of
 * ServerLifecycle to text and searches it.
 */
package emds.webservice.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.util.XMLHelper;
import emds.util.swing.EmptyProgressIndicator;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.xml.WSDLEmitter;
import emds.webservice.factory.ExportServiceMethod;
import emds.webservice.factory.WSException;
import emds.webservice.factory.WSServiceAnalyzer;
import emds.webservice.transformer.DOMEmitter;
import emds.webservice.transformer.DOMReader;
import emds.webservice.type.handler.ClassHandler;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The analyzer describes an interface as XSD and WSDL, and the type handlers marshal the parameters and
 * results of an operation to XML and back, as the proxy and the served side do.
 */
public class MarshallingTest
{
    /**
     * Used both as a parameter and as a bean field, so assertSame can check that the very same
     * constant is read back.
     */
    public enum Kind
    {
        ONE, TWO
    }

    /**
     * Bean with getter and setter pairs for a string, a primitive, an enum, a Date and a list;
     * tags starts as an empty list rather than null.
     */
    public static class Item implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private String name;
        private int count;
        private Kind kind;
        private Date when;
        private List<String> tags = new ArrayList<String>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public Kind getKind() { return kind; }
        public void setKind(Kind kind) { this.kind = kind; }
        public Date getWhen() { return when; }
        public void setWhen(Date when) { this.when = when; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
    }

    /**
     * Passed where Item is declared, so the read side must rebuild the actual class, not the
     * declared one.
     */
    public static class SubItem extends Item
    {
        private static final long serialVersionUID = 1L;
        private boolean extra;

        public boolean isExtra() { return extra; }
        public void setExtra(boolean extra) { this.extra = extra; }
    }

    /**
     * The key field is typed as Comparable<String>; the ClassHandler test expects it to produce no
     * output while name is still written.
     */
    public static class Keyed implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private Comparable<String> key;
        private String name;

        public Comparable<String> getKey() { return key; }
        public void setKey(Comparable<String> key) { this.key = key; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public interface Sample
    {
        /**
         * Only this method carries the export annotation, and roundTrip asserts that the
         * unannotated hidden() gets no operation; the nine names match the nine parameters in
         * order.
         */
        @ExportServiceMethod(parameterNames = "text, number, flag, kind, names, table, items, item, bytes")
        Item call(String text, long number, boolean flag, Kind kind, List<String> names, Map<String, Integer> table,
                Item[] items, Item item, byte[] bytes) throws EpiBaseException;

        /** Not exported: not part of the interface description. */
        void hidden();
    }

    /**
     * Namespace expected for Sample, in the form of its package and enclosing names separated by
     * colons; the emitters and readers in roundTrip are all created with it.
     */
    private static final String NS = "emds:webservice:type:MarshallingTest:Sample";

    /** Writes a call as the proxy does, serves it with an implementation and reads the result back. */
    private static Object roundTrip(Object[] args, Object[] received, Object result) throws WSException
    {
        // The analysis, the namespace check and the lookup of the exported operation come before
        // each round trip.
        InterfaceDesc desc = WSServiceAnalyzer.analyzeInterface(Sample.class);
        assertEquals(NS, desc.getNamespace());
        assertNull(desc.getOperation("hidden"));
        Operation operation = desc.getOperation("call");
        // The request is written inside a Body element opened before writeInvocation and closed
        // after it; the response is built the same way.
        DOMEmitter request = new DOMEmitter(NS, "emds");
        request.createElement("Body");
        operation.writeInvocation(request, args);
        request.closeElement();

        // The served side is a dynamic proxy of Sample; if result is a Throwable, the handler
        // throws it, so the fault path is exercised.
        Object service = java.lang.reflect.Proxy.newProxyInstance(Sample.class.getClassLoader(),
                new Class<?>[] { Sample.class }, (proxy, method, callArgs) -> {
                    // Copies into the caller's array instead of replacing it, so the test keeps
                    // its reference; the array needs a slot for each of the nine parameters.
                    System.arraycopy(callArgs, 0, received, 0, callArgs.length);
                    if (result instanceof Throwable)
                    {
                        throw (Throwable) result;
                    }
                    return result;
                });
        DOMEmitter response = new DOMEmitter(NS, "emds");
        response.createElement("Body");
        operation.invoke(service, new DOMReader(NS, request.getDocument()), response);
        response.closeElement();
        // Decodes the response into the declared return type, Item, which is null when the proxy
        // returned null.
        return operation.readResult(new DOMReader(NS, response.getDocument()));
    }

    @Test
    public void valuesGoToXmlAndBack() throws Exception
    {
        Item item = new Item();
        item.setName("first");
        item.setCount(3);
        item.setKind(Kind.TWO);
        item.setWhen(new Date(1700000000123L));
        item.setTags(Arrays.asList("a", "b"));
        SubItem sub = new SubItem();
        sub.setName("sub");
        sub.setExtra(true);
        Map<String, Integer> table = new HashMap<String, Integer>();
        table.put("x", 1);
        table.put("y", 2);

        // One slot per parameter of call, indexed in declaration order.
        Object[] received = new Object[9];
        // The angle brackets and ampersand test escaping; the array mixes Item and SubItem, the
        // single item parameter gets a SubItem, and item itself is the result returned.
        Item answer = (Item) roundTrip(new Object[] { "text <&>", 42L, true, Kind.ONE, Arrays.asList("n1", "n2"), table,
                new Item[] { item, sub }, sub, new byte[] { 0, 1, -1 } }, received, item);

        assertEquals("text <&>", received[0]);
        assertEquals(42L, received[1]);
        assertEquals(true, received[2]);
        assertSame(Kind.ONE, received[3]);
        assertEquals(Arrays.asList("n1", "n2"), received[4]);
        assertEquals(table, received[5]);
        Item[] items = (Item[]) received[6];
        assertEquals(2, items.length);
        assertEquals("first", items[0].getName());
        // a subclass travels with its type and comes back as that class
        assertTrue(items[1] instanceof SubItem && ((SubItem) items[1]).isExtra());
        assertTrue(received[7] instanceof SubItem);
        // A negative byte, -1, comes back unchanged.
        assertArrayEquals(new byte[] { 0, 1, -1 }, (byte[]) received[8]);

        assertEquals("first", answer.getName());
        assertEquals(3, answer.getCount());
        assertSame(Kind.TWO, answer.getKind());
        // The Date keeps its millisecond part, the trailing 123, through the round trip.
        assertEquals(new Date(1700000000123L), answer.getWhen());
        assertEquals(Arrays.asList("a", "b"), answer.getTags());
    }

    @Test
    public void nullsAndFaults() throws Exception
    {
        // null values are left out: objects read back as null, collections as empty ones
        Object[] received = new Object[9];
        // Setting tags to null gives the returned bean a null collection field, which must read
        // back as an empty list.
        Item empty = new Item();
        empty.setTags(null);
        // The primitive long and boolean cannot be null, so 0L and false are passed; every
        // reference argument is null.
        Item answer = (Item) roundTrip(new Object[] { null, 0L, false, null, null, null, null, null, null }, received, empty);
        assertNull(received[0]);
        assertNull(received[3]);
        assertEquals(new ArrayList<String>(), received[4]);
        assertEquals(new HashMap<String, Integer>(), received[5]);
        // A null array comes back as an empty Item array, not as null.
        assertEquals(0, ((Item[]) received[6]).length);
        assertNull(received[7]);
        assertNull(answer.getName());
        assertNull(answer.getKind());
        assertEquals(new ArrayList<String>(), answer.getTags());
        // A null result reads back as null.
        assertNull(roundTrip(new Object[] { null, 0L, false, null, null, null, null, null, null }, received, null));

        // a collection may not hold null
        WSException nullEntry = assertThrows(WSException.class, () -> roundTrip(
                new Object[] { null, 0L, false, null, Arrays.asList("a", null), null, null, null, null }, received, null));
        // Only the fragment "null object" of the message is checked.
        assertTrue(nullEntry.getMessage().contains("null object"));

        // the exception of the service method is the cause of the failed call
        TechnicalException thrown = new TechnicalException("refused", false);
        // The caller sees a WSException whose cause is the very TechnicalException instance the
        // proxy threw.
        WSException fault = assertThrows(WSException.class, () -> roundTrip(
                new Object[] { null, 0L, false, null, null, null, null, null, null }, received, thrown));
        assertSame(thrown, fault.getCause());
    }

    @Test
    public void fieldOfTypeThatCannotBeDescribedIsLeftOut() throws Exception
    {
        // Builds the type for Keyed directly from the handler, with a new map of class types, no
        // visible progress and the getter/setter configuration.
        WSType type = new ClassHandler().createType("", new HashMap<String, ClassType>(), Keyed.class, null,
                new EmptyProgressIndicator(), AnalyzerConfig.CONFIG_GETTER_SETTER);
        Keyed keyed = new Keyed();
        keyed.setKey("k");
        keyed.setName("n");
        DOMEmitter out = new DOMEmitter(NS, "emds");
        out.createElement("Body");
        type.writeObject(out, keyed);
        // The whole text content of the document is "n", so only the name field was written and
        // the Comparable key produced nothing.
        assertEquals("n", out.getDocument().getDocumentElement().getTextContent());
    }

    @Test
    public void interfaceIsDescribedAsSchemaAndWsdl() throws Exception
    {
        // Works on a real interface of the program; the assertions depend on its exported methods
        // and on ServerInfo having a startTime field.
        InterfaceDesc desc = WSServiceAnalyzer.analyzeInterface(ServerLifecycle.class);
        Element schema = desc.emitSchema();
        assertEquals("emds:epi:decl:server:state:ServerLifecycle", schema.getAttribute("targetNamespace"));
        String xsd = text(schema);
        // Request elements are named after the operation with a .Request suffix, and a String
        // parameter maps to xsd:string.
        assertTrue(xsd.contains("name=\"getServerState.Request\""));
        assertTrue(xsd.contains("name=\"nodeID\" type=\"xsd:string\""), xsd);
        assertTrue(xsd.contains("<xsd:complexType name=\"emds.epi.decl.server.state.data.ServerInfo\">"));
        assertTrue(xsd.contains("name=\"startTime\" type=\"xsd:dateTime\""));
        // not exported
        assertTrue(!xsd.contains("getServerDetailData"));

        WSDLComposition composition = desc.getWSDLBase();
        // Builds the WSDL from the composition for the interface's namespace; the checks only
        // search the text for port, binding, SOAP action and response names.
        Element wsdl = new WSDLEmitter().exportWSDL(composition, composition.getWSLD(desc.getNamespace()), "");
        String text = text(wsdl);
        assertTrue(text.contains("ServerLifecyclePort"), text);
        assertTrue(text.contains("ServerLifecycleSoapBinding"));
        assertTrue(text.contains("soapAction=\"getServerInfo\""));
        assertTrue(text.contains("getServerInfo.Response"));
        assertNotNull(desc.getOperation("getServerInstances"));
    }

    /**
     * Imports a deep copy of the element into a new document, since a node from another document
     * cannot be appended directly, then writes it and decodes the bytes as UTF-8.
     */
    private static String text(Element element) throws Exception
    {
        Document document = XMLHelper.getDocumentBuilder().newDocument();
        document.appendChild(document.importNode(element, true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHelper.writeNode(out, document);
        return out.toString("UTF-8");
    }
}
