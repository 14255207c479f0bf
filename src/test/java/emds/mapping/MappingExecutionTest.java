/*
 * Runs stored mappings end to end against a test server. boot starts the server, impersonates it
 * and builds a function archive. Each test edits the text of the order_to_invoice.xml resource
 * with mappingText and parses it through loader; map then feeds an Order message to a fresh
 * instance and returns the Invoice XML as a string. The static store and functions fields are
 * shared by all tests, so boot must run before any helper that uses them. Two tests build typed
 * target documents from a one-element schema instead, and the last test deploys a scenario with a
 * lookup table and undeploys it again.
 */
package emds.mapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.modell.LookupElement;
import emds.epi.decl.modell.LookupTable;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.FunctionLoader;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.modell.FileContainer;
import emds.epi.impl.modell.MasterFormatVersion;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.LicensedRuntime;
import emds.epi.impl.serverstate.TestServer;
import emds.util.swing.ProgressIndicator;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.expr.MappingContext;
import emds.mapping.proc.target.TypedDocument;
import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.BeforeAll;
import org.codehaus.commons.compiler.CompileException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A stored mapping is loaded by MappingLoader and maps a source message of the MessageStore to the
 * target message: XPath with mapping functions and variables, a filter, a BEFORE_ENTER script, a user Java
 * function, an external function found through the ArchiveService and a lookup table of a deployed scenario.
 */
class MappingExecutionTest
{
    /**
     * Message store of the running test server; message builds every source message in it and map
     * builds every target message in it.
     */
    static MessageStore store;

    /**
     * Loader over the in-memory function archive, handed to every MappingLoader so that mappings
     * can call the functions of TestFunctions.
     */
    static FunctionLoader functions;

    @BeforeAll
    static void boot() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        // a function archive holding the @OrchestraFunction class, as a scenario's jar file
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // The entry name repeats the package path of TestFunctions so that a class loader over the
        // jar finds the class by its binary name; the bytes come from the compiled class next to
        // TestFunctions on the classpath. Closing the JarOutputStream at the end of the try block
        // writes the jar's directory, which must happen before toByteArray is called below.
        try (JarOutputStream out = new JarOutputStream(jar);
            InputStream cls = TestFunctions.class.getResourceAsStream("TestFunctions.class"))
        {
            out.putNextEntry(new JarEntry("emds/mapping/TestFunctions.class"));
            cls.transferTo(out);
        }
        // The archive bytes are registered as a simple function loader under the name
        // functions.jar; a method name the archive lacks is reported when a mapping instance is
        // created, as functionAndScriptErrors shows.
        functions = ServiceRegistry.getServiceInstance(ArchiveService.NAME, ArchiveService.class)
            .createSimpleFunctionLoader("functions.jar", jar.toByteArray());
    }

    /**
     * Replacements come in pairs of search text and substitute. Each String.replace changes every
     * occurrence, and later pairs work on the result of earlier ones. With no arguments the
     * resource text is returned unchanged, and an odd count makes replacements[idx + 1] run past
     * the array.
     */
    static String mappingText(String... replacements) throws Exception
    {
        String text = new String(MappingExecutionTest.class.getResourceAsStream("order_to_invoice.xml").readAllBytes(),
            StandardCharsets.UTF_8);
        for (int idx = 0; idx < replacements.length; idx += 2)
        {
            text = text.replace(replacements[idx], replacements[idx + 1]);
        }
        return text;
    }

    /**
     * Each call parses the text anew into a new MappingLoader for the scenario name scenario1,
     * together with the test class loader and the archive loader from boot.
     */
    static MappingLoader loader(String mappingText) throws Exception
    {
        XMLStreamReader reader = OrchestraFactoryLoader.newXMLInputFactory()
            .createXMLStreamReader(new ByteArrayInputStream(mappingText.getBytes(StandardCharsets.UTF_8)));
        return new MappingLoader("scenario1", reader, MappingExecutionTest.class.getClassLoader(), functions);
    }

    /**
     * Turns the XML text into a stored Order message by streaming it into a MessageStreamBuilder
     * and taking the message that builder produced.
     */
    static Message message(String xml) throws Exception
    {
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("Order"), null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return builder.getMessage();
    }

    /** Maps the order as the mapping service does and returns the target message's XML. */
    static String map(MappingLoader loader, String orderXml, int validation, MappingContext[] contextOut)
        throws Exception
    {
        // The context is published through contextOut before anything below can throw, so a test
        // that expects map to fail can still read it afterwards, as functionAndScriptErrors does
        // with getErrorMessage.
        ExecutableMapping mapping = loader.createInstance();
        MappingContext context = loader.newContext();
        contextOut[0] = context;
        context.activateProgressHandler();
        Map<String, Object> vars = new HashMap<>();
        Message source = message(orderXml);
        // The mapping sees two variables: MSG holds the source message and CUSTOMER a fixed
        // string, which in mapsOrderToInvoice shows up in the customer and first attributes of the
        // Invoice.
        vars.put("MSG", source);
        vars.put("CUSTOMER", "ACME");
        // initialize comes after the map is filled, so LocalVars receives both variables.
        context.initialize(new LocalVars(vars));
        MessageConstructor target = store.getMessageBuilder(new QName("Invoice"), null, MessageConstructor.class, false);
        // The target root Invoice is opened before execute and closed after it, so the mapping
        // writes its attributes and Line children into that open element.
        target.createElement(new QName("Invoice"), null);
        // The source node is the content of the source message opened through the context;
        // validation is passed on unchanged, and the tests use 1 and 0.
        mapping.execute(context.getOrOpenContent(source), context, target, validation);
        target.closeElement();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLHelper.writeNode(out, target.getMessage().getContent(DOMRepresentation.class).getDocument().getDocumentElement(), "UTF-8", false);
        // The regular expression drops the XML declaration, so every result begins with <Invoice
        // and the tests can use startsWith and endsWith on it.
        return out.toString(StandardCharsets.UTF_8).replaceAll("<\\?xml[^>]*\\?>", "").trim();
    }

    /** An empty target document of a root element whose sequence holds the given child declaration. */
    static TypedDocument targetDocument(String rootName, String childDeclaration) throws Exception
    {
        // A message type named other, version 1, gets its schema from the string built below; for
        // rootName part and a part child declaration, the schema has one part element whose
        // sequence allows another part.
        MessageType type = new MessageType("other", 1);
        type.initFrom(("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"" + rootName
            + "\"><xs:complexType><xs:sequence>" + childDeclaration + "</xs:sequence></xs:complexType></xs:element></xs:schema>")
            .getBytes(StandardCharsets.UTF_8));
        // The content tree of the root element types the new document, which starts empty and uses
        // the root's namespace context.
        RootElementDef root = type.getContentTree(null);
        return new TypedDocument(root, root.getNamespaceContext());
    }

    /**
     * Three items. The nut item has quantity 0 and, as the expected results show, gives no Line in
     * the unchanged mapping, which makes it the filtered case.
     */
    static final String ORDER = "<Order id=\"7\"><Item><Name>apple</Name><Qty>2</Qty></Item>"
        + "<Item><Name>nut</Name><Qty>0</Qty></Item><Item><Name>pear</Name><Qty>5</Qty></Item></Order>";

    @Test
    void mapsOrderToInvoice() throws Exception
    {
        // Worked result: apple with Qty 2 and pear with Qty 5 give Lines with amount 4 and 10,
        // twice the quantity, with upper-cased names and reversed codes. ref copies the order id
        // 7, total 7 equals 2 + 0 + 5, and first joins the first upper-cased name with the
        // CUSTOMER value.
        String result = map(loader(mappingText()), ORDER, 1, new MappingContext[1]);
        assertEquals("<Invoice customer=\"ACME\" first=\"APPLE-ACME\" ref=\"7\" total=\"7\">"
            + "<Line amount=\"4\" code=\"elppa\" name=\"APPLE\"/><Line amount=\"10\" code=\"raep\" name=\"PEAR\"/></Invoice>",
            result);
    }

    @Test
    void validatingConstructorChecksCardinalityAndTypes() throws Exception
    {
        // One array slot receives the context of each map call; it is reused because this test
        // never reads it.
        MappingContext[] ctx = new MappingContext[1];
        // a missing source node gives no value for the required target attribute
        String noId = ORDER.replace(" id=\"7\"", "");
        // The failure appears even with validation 0: the order lacks the id attribute, so the
        // required ref attribute gets no value, and a ConfigurationException carries the message
        // below, including its leading space.
        Exception missing = assertThrows(ConfigurationException.class, () -> map(loader(mappingText()), noId, 0, ctx));
        assertEquals(" no value for required attribute ref found", missing.getMessage());

        // a single Line takes the first item only; a required Line without any item is refused
        String single = mappingText("minOccurs=\"0\" maxOccurs=\"unbounded\" id=\"te2\"", "minOccurs=\"1\" id=\"te2\"");
        // With only one Line allowed, just the first mapped item, apple, appears; pear produces no
        // second Line.
        assertTrue(map(loader(single), ORDER, 1, ctx).endsWith("<Line amount=\"4\" code=\"elppa\" name=\"APPLE\"/></Invoice>"));
        // Here the only item is nut with Qty 0, so no Line is written and the required element is
        // reported as missing.
        Exception required = assertThrows(TechnicalException.class,
            () -> map(loader(single), "<Order id=\"1\"><Item><Name>nut</Name><Qty>0</Qty></Item></Order>", 1, ctx));
        assertEquals("Required element Line is missing", required.getMessage());

        // a value that breaks the restriction of its type
        String restricted = mappingText("<xsd:attribute name=\"name\" type=\"xsd:string\" use=\"required\" id=\"ta3\"/>",
            "<xsd:attribute name=\"name\" use=\"required\" id=\"ta3\"><xsd:simpleType><xsd:restriction base=\"xsd:string\">"
                + "<xsd:maxLength value=\"4\"/></xsd:restriction></xsd:simpleType></xsd:attribute>");
        assertThrows(EpiBaseException.class, () -> map(loader(restricted), ORDER, 1, ctx));
        assertTrue(map(loader(restricted), "<Order id=\"1\"><Item><Name>fig</Name><Qty>1</Qty></Item></Order>", 1, ctx)
            .contains("name=\"FIG\""));
    }

    @Test
    void transactionOfFilteredLastItemEnds() throws Exception
    {
        // each item of the line mapping is mapped in its own transaction, the last one is filtered; a second line mapping follows
        String transactional = mappingText("<nodeMapping id=\"m1\"", "<nodeMapping id=\"m1\" transactionCoordinator=\"yes\"",
            "</nodeMapping>", "</nodeMapping><nodeMapping id=\"m2\" linear=\"yes\" sourceNodeType=\"se2\" targetNodeType=\"te2\">"
                + "<methodCall id=\"e4\" methodName=\"stringToUpper\"><arg sourceAttr=\"se3\"/></methodCall>"
                + "<map destAttr=\"ta3\" sourceExpr=\"e4\"/><map destAttr=\"ta4\" sourceAttr=\"se4\"/></nodeMapping>");
        // The filtered nut item is last here, so the transaction of the final item ends on a
        // filtered node.
        String lastFiltered = "<Order id=\"7\"><Item><Name>apple</Name><Qty>2</Qty></Item>"
            + "<Item><Name>nut</Name><Qty>0</Qty></Item></Order>";
        String result = map(loader(transactional), lastFiltered, 1, new MappingContext[1]);
        // The first mapping still yields the apple Line. The second mapping then writes one Line
        // per item, including nut with amount 0, so the filtered last item did not stop the
        // following mapping.
        assertTrue(result.endsWith("<Line amount=\"4\" code=\"elppa\" name=\"APPLE\"/>"
            + "<Line amount=\"2\" name=\"APPLE\"/><Line amount=\"0\" name=\"NUT\"/></Invoice>"), result);
    }

    @Test
    void targetElementFindsDescendantsOfItsOwnName() throws Exception
    {
        // Root and child share the name part, which the lookups by tag name below must tell apart.
        TypedDocument document = targetDocument("part", "<xs:element name=\"part\" type=\"xs:string\" minOccurs=\"0\"/>");
        document.getDocumentElement().appendChild(document.createElement("part"));
        // An element's lookup searches only its descendants, so the root itself is not counted;
        // the document's lookup includes the root, giving 2.
        assertEquals(1, document.getDocumentElement().getElementsByTagName("part").getLength());
        assertEquals(2, document.getElementsByTagName("part").getLength());
    }

    @Test
    void targetChildReplacingItsSiblingIsMovedNotCopied() throws Exception
    {
        TypedDocument document = targetDocument("list", "<xs:element name=\"item\" type=\"xs:string\" maxOccurs=\"unbounded\"/>");
        Node first = document.getDocumentElement().appendChild(document.createElement("item"));
        Node second = document.getDocumentElement().appendChild(document.createElement("item"));
        // As in DOM, replacing first with second, which is already in the tree, moves second into
        // first's place; a copy would leave two children.
        document.getDocumentElement().replaceChild(second, first);
        assertEquals(1, document.getDocumentElement().getChildNodes().getLength());
    }

    @Test
    void functionAndScriptErrors() throws Exception
    {
        MappingContext[] ctx = new MappingContext[1];
        // a failing external function stops the mapping; the error goes into an error message of the MessageStore
        String refusing = mappingText("methodName=\"reverse\"", "methodName=\"refuse\"");
        // map stored the context before execute failed, so ctx[0] holds the context whose error
        // message is read next.
        assertThrows(Exception.class, () -> map(loader(refusing), ORDER, 0, ctx));
        Message error = ctx[0].getErrorMessage();
        // The first child of the error document's root is expected to be an errorentry element.
        Element entry = (Element) error.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getFirstChild();
        assertEquals("errorentry", entry.getLocalName());
        assertTrue(entry.getTextContent().contains("refused apple"), entry.getTextContent());
        assertTrue(entry.getTextContent().contains("Order/Item"), entry.getTextContent());

        // an external function the archive does not hold
        assertThrows(TechnicalException.class, () -> loader(mappingText("methodName=\"reverse\"", "methodName=\"absent\"")).createInstance());
        // a script assigning an undeclared variable
        assertThrows(SyntaxException.class, () -> loader(mappingText("$TOTAL =", "$SUM =")).createInstance());
        // a user function that does not compile
        assertThrows(CompileException.class, () -> loader(mappingText("return q * 2;", "return q * ;")).createInstance());
    }

    @Test
    void invokesLookupTableOfDeployedScenario(@TempDir File tmp) throws Exception
    {
        // The licensed runtime is started here and stopped in the finally block, so it runs only
        // for this test.
        LicensedRuntime.start();
        StreamBasedFileSystemScenario scenario = StreamBasedFileSystemScenario.createScenario(
            new FileContainer(new File(tmp, "Lookup")), MasterFormatVersion.getRequiredScenarioFormat(), UUID.randomUUID());
        LookupTable table = scenario.create(LookupTable.class);
        table.setName("Customers");
        // The table has one entry, keyed 7, which matches the id of ORDER.
        table.getInternalLookup().add(new LookupElement("7", "Seven Corp"));
        scenario.store(table);
        File psc = new File(tmp, "lookup.psc");
        // The scenario is packed into lookup.psc, and the progress callbacks ignore every event.
        DeploymentHelper.createDeploymentFile(scenario, scenario.getContainer(), psc, new ProgressIndicator()
        {
            public void onProgressStart(String title) { }
            public void onProgressEnd(int severity) { }
            public void onMessage(int severity, String msg) { }
        });
        DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
        // Each deployment call runs between acquiring and freeing a token; the undeployment in the
        // finally block follows the same pattern.
        DeploymentToken token = deployment.aquireDeploymentToken();
        deployment.deployScenarioCallback(token, new ByteArrayInputStream(Files.readAllBytes(psc.toPath())), "lookup", null);
        deployment.freeDeploymentToken(token);
        try
        {
            // the customer is looked up by the order id; an unknown id gives no value, so no customer
            String lookup = mappingText("<map destAttr=\"ta6\" sourceExpr=\"e9\"/>", "<invocation id=\"i1\" elementRef=\""
                + ReferenceConverter.marshal(table.getReference()) + "\"><arg name=\"KEY\" sourceAttr=\"sa5\"/>"
                + "<result name=\"RESULT\" id=\"e20\"/></invocation><map destAttr=\"ta6\" sourceExpr=\"e20\"/>");
            // Id 7 finds the table value for customer. Id 8 has no entry, so no value is produced
            // and the Invoice starts directly with its first attribute.
            assertTrue(map(loader(lookup), ORDER, 1, new MappingContext[1]).startsWith("<Invoice customer=\"Seven Corp\" first"));
            assertTrue(map(loader(lookup), ORDER.replace("\"7\"", "\"8\""), 1, new MappingContext[1])
                .startsWith("<Invoice first"));
        }
        finally
        {
            // Undeploying in finally, with a fresh token, removes the scenario even when an
            // assertion above fails.
            token = deployment.aquireDeploymentToken();
            deployment.unDeployScenarioCallback(token, new ScenarioIdentifier(table.getProcessScenarioID()));
            deployment.freeDeploymentToken(token);
            LicensedRuntime.stop();
        }
    }
}
