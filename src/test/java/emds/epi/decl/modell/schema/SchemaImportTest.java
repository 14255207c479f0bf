package emds.epi.decl.modell.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.modell.FileContainer;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.serverstate.LicensedRuntime;
import emds.util.swing.ProgressIndicator;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An XSD with an include and an import, resolved from files and from the scenario, expanded into the
 * element tree and written back; message types and the rewriting of their schema references.
 */
class SchemaImportTest
{
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' ";

    @TempDir
    File tmp;

    private File write(String name, String content) throws IOException
    {
        File file = new File(tmp, name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private StreamBasedFileSystemScenario scenarioWithSchemas() throws Exception
    {
        write("part.xsd", XS + "targetNamespace='urn:a'><xs:complexType name='AddressType'><xs:sequence>"
                + "<xs:element name='city' type='xs:string'/></xs:sequence></xs:complexType></xs:schema>");
        write("b.xsd", XS + "targetNamespace='urn:b'><xs:element name='Note' type='xs:string'/></xs:schema>");
        File main = write("main.xsd", XS + "xmlns:a='urn:a' xmlns:b='urn:b' targetNamespace='urn:a' "
                + "elementFormDefault='qualified'><xs:include schemaLocation='part.xsd'/>"
                + "<xs:import namespace='urn:b' schemaLocation='b.xsd'/><xs:element name='Order'><xs:complexType>"
                + "<xs:sequence><xs:element name='id' type='xs:int'/><xs:element name='address' type='a:AddressType'/>"
                + "<xs:element ref='b:Note' minOccurs='0'/></xs:sequence></xs:complexType></xs:element></xs:schema>");
        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "S")), 91);
        FileBackedSchemaResolver resolver = new FileBackedSchemaResolver(scenario);
        resolver.loadAndValidateFile(main);
        for (XMLSchema schema : resolver.getImportedSchemas().values())
        {
            scenario.store(schema);
        }
        return scenario;
    }

    private static List<String> names(BaseContentDef def, List<String> result)
    {
        for (BaseContentDef child : def.getChildDefs())
        {
            result.add(((XMLElementDef) child).getName().toString());
            names(child, result);
        }
        return result;
    }

    private static String messageTypeSchema(Reference<XMLSchema> schemaRef)
    {
        return XS + "xmlns:a='urn:a' targetNamespace='urn:a' elementFormDefault='qualified'><xs:import namespace='urn:a' "
                + "schemaLocation='orch:" + schemaRef.getProcessScenarioID() + ":XMLSchema:" + schemaRef.getID()
                + "'/><xs:element ref='a:Order'/></xs:schema>";
    }

    @Test
    void expandsSchemaWithIncludeAndImportIntoElementTree() throws Exception
    {
        StreamBasedFileSystemScenario scenario = scenarioWithSchemas();
        XMLSchema main = scenario.lookup(XMLSchema.class, "main");
        ParsedSchema parsed = new SchemaParser(main).parseSchemaDefinition();
        assertEquals("part.xsd", parsed.getInclusions().get(0).getSchemaLocation());
        assertEquals(Collections.singletonList("b.xsd"), parsed.getImports().get("urn:b"));

        RootElementDef root = new RootElementDef("urn:a", true, false);
        new TypeExpander(root, parsed, new ScenarioSchemaResolver(scenario)).expandRoot("urn:a", "Order", -1);
        // part.xsd leaves its local elements unqualified
        List<String> expected = List.of("{urn:a}id", "{urn:a}address", "city", "{urn:b}Note");
        assertEquals(expected, names(root, new ArrayList<String>()));

        MessageType type = scenario.create(MessageType.class);
        type.setName("Order");
        type.initFrom(messageTypeSchema(main.getReference()).getBytes("UTF-8"));
        assertEquals(new QName("urn:a", "Order"), type.getMessageTypeRootName());
        assertEquals(main.getReference(), type.getIncludedSchema());
        scenario.store(type);
        MessageType loaded = scenario.load(type.getReference());
        assertEquals(expected, names(loaded.getContentTree(scenario), new ArrayList<String>()));

        // the expanded tree written back as a schema of its own, read again without the scenario's schemas
        loaded.ensureEditableTree(scenario);
        String xsd = new String(loaded.getContentBytes(), "ISO-8859-1");
        assertTrue(xsd.contains("name=\"city\"") && !xsd.contains("orch:"), xsd);
        MessageType copy = new MessageType("other", 1);
        copy.initFrom(loaded.getContentBytes());
        assertEquals(List.of("{urn:a}id", "{urn:a}address", "{urn:a}city", "{urn:a}Note"),
                names(copy.getContentTree(scenario), new ArrayList<String>()));
    }

    @Test
    void chameleonIncludeTakesTheIncludingNamespace() throws Exception
    {
        write("box.xsd", XS + "><xs:complexType name='Box'><xs:sequence><xs:element name='size' type='xs:int'/>"
                + "</xs:sequence></xs:complexType></xs:schema>");
        File ship = write("ship.xsd", XS + "xmlns:s='urn:ship' targetNamespace='urn:ship'>"
                + "<xs:include schemaLocation='box.xsd'/><xs:element name='Ship' type='s:Box'/></xs:schema>");
        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "C")), 91);
        FileBackedSchemaResolver resolver = new FileBackedSchemaResolver(scenario);
        resolver.loadAndValidateFile(ship);
        for (XMLSchema schema : resolver.getImportedSchemas().values())
        {
            scenario.store(schema);
        }
        RootElementDef root = new RootElementDef("urn:ship", true, false);
        new TypeExpander(root, new SchemaParser(scenario.lookup(XMLSchema.class, "ship")).parseSchemaDefinition(),
                new ScenarioSchemaResolver(scenario)).expandRoot("urn:ship", "Ship", -1);
        assertEquals(List.of("size"), names(root, new ArrayList<String>()));
    }

    @Test
    void fixedElementKeepsItsFixedFlag() throws Exception
    {
        File codes = write("codes.xsd", XS + "targetNamespace='urn:c'><xs:element name='Codes'><xs:complexType><xs:sequence>"
                + "<xs:element name='fix' type='xs:string' fixed='A1'/><xs:element name='plain' type='xs:string'/>"
                + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "F")), 91);
        FileBackedSchemaResolver resolver = new FileBackedSchemaResolver(scenario);
        resolver.loadAndValidateFile(codes);
        for (XMLSchema schema : resolver.getImportedSchemas().values())
        {
            scenario.store(schema);
        }
        RootElementDef root = new RootElementDef("urn:c", true, false);
        new TypeExpander(root, new SchemaParser(scenario.lookup(XMLSchema.class, "codes")).parseSchemaDefinition(),
                new ScenarioSchemaResolver(scenario)).expandRoot("urn:c", "Codes", -1);
        XMLElementDef fix = (XMLElementDef) root.getChildDefs().get(0);
        assertTrue(fix.isFixed());
        assertEquals("A1", fix.getDefaultValue());
        assertFalse(((XMLElementDef) root.getChildDefs().get(1)).isFixed());
    }

    @AfterAll
    static void stop() throws Exception
    {
        LicensedRuntime.stop();
    }

    @Test
    void messageTypeOfDeployedScenarioResolvesItsSchemas() throws Exception
    {
        StreamBasedFileSystemScenario scenario = scenarioWithSchemas();
        File psc = new File(tmp, "s.psc");
        DeploymentHelper.createDeploymentFile(scenario, scenario.getContainer(), psc, new ProgressIndicator()
        {
            public void onProgressStart(String title) { }
            public void onProgressEnd(int severity) { }
            public void onMessage(int severity, String msg) { }
        });
        LicensedRuntime.start();
        DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
        DeploymentToken token = deployment.aquireDeploymentToken();
        deployment.deployScenarioCallback(token, new ByteArrayInputStream(Files.readAllBytes(psc.toPath())), "schemas", null);
        try
        {
            // the schema import orch:<scenario>:XMLSchema:<id> is resolved through the PersistenceService
            MessageType type = scenario.create(MessageType.class);
            type.initFromXMLSchemaDocument(messageTypeSchema(scenario.lookup(XMLSchema.class, "main").getReference()).getBytes("UTF-8"), 1);
            assertEquals(new QName("urn:a", "Order"), type.getMessageTypeRootName());
            PersistenceService persistence = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            assertEquals(List.of("{urn:a}id", "{urn:a}address", "city", "{urn:b}Note"), names(
                    type.getContentTree(persistence.getProcessScenarioReader(scenario.getUnqiueID())), new ArrayList<String>()));
        }
        finally
        {
            deployment.unDeployScenarioCallback(token, new ScenarioIdentifier(scenario.getUnqiueID()));
            deployment.freeDeploymentToken(token);
        }
    }

    @Test
    void unresolvableIncludeIsReported() throws Exception
    {
        File broken = write("broken.xsd", XS + "targetNamespace='urn:c'><xs:include schemaLocation='missing.xsd'/></xs:schema>");
        StreamBasedFileSystemScenario scenario = scenarioWithSchemas();
        assertThrows(IOException.class, () -> new FileBackedSchemaResolver(scenario).loadAndValidateFile(broken));

        ScenarioSchemaResolver resolver = new ScenarioSchemaResolver(scenario);
        assertEquals("part", resolver.resolveSchema("urn:a", "dir/PART.xsd").getName());
        assertThrows(ConfigurationException.class, () -> resolver.resolveSchema("urn:a", "missing.xsd"));
        assertThrows(ConfigurationException.class, () -> resolver.resolveSchema("urn:x", "b.xsd"));
        assertThrows(ConfigurationException.class, () -> resolver.resolveSchema("urn:a", "orch:" + scenario.getUnqiueID() + ":XMLSchema:999"));
    }

    @Test
    void schemaReferencesFollowChangedIdentifiers() throws Exception
    {
        StreamBasedFileSystemScenario scenario = scenarioWithSchemas();
        Reference<XMLSchema> schemaRef = scenario.lookup(XMLSchema.class, "main").getReference();
        MessageType type = scenario.create(MessageType.class);
        type.initFrom(messageTypeSchema(schemaRef).getBytes("UTF-8"));

        // an element id that changes: MessageTypeScenarioReplacer
        Reference<XMLSchema> moved = new Reference<XMLSchema>(scenario.getUnqiueID(), "XMLSchema", 777);
        type.updateReferences(scenario, new emds.epi.decl.modell.ReferenceTranslator(false,
                Collections.<Reference<?>, Reference<?>>singletonMap(schemaRef, moved)));
        assertEquals(moved, type.getIncludedSchema());

        // a scenario id that changes: MessageTypeReferenceUpdater
        String newId = UUID.randomUUID().toString();
        type.changeScenarioIdentifier(scenario, newId);
        assertEquals(new Reference<XMLSchema>(newId, "XMLSchema", 777), type.getIncludedSchema());
        assertTrue(new String(type.getContentBytes(), "UTF-8").contains("orch:" + newId + ":XMLSchema:777"));
    }

    @Test
    void editedTreeThatCannotBeWrittenIsNotReportedAsWritten() throws Exception
    {
        MessageType type = new MessageType("other", 1);
        type.initFrom((XS + "targetNamespace='urn:a'><xs:element name='Order' type='xs:string'/></xs:schema>").getBytes("UTF-8"));
        type.getContentTree(null).setDocumentation("page\fbreak");
        assertThrows(IllegalStateException.class, type::getContentBytes);
    }

    private static String documentation(byte[] xsd) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xsd))
                .getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "documentation").item(0).getTextContent();
    }

    @Test
    void rewrittenSchemaReferencesKeepEscapedText() throws Exception
    {
        StreamBasedFileSystemScenario scenario = scenarioWithSchemas();
        Reference<XMLSchema> schemaRef = scenario.lookup(XMLSchema.class, "main").getReference();
        MessageType type = scenario.create(MessageType.class);
        type.initFrom(messageTypeSchema(schemaRef).replace("<xs:element ref='a:Order'/>", "<xs:element ref='a:Order'>"
                + "<xs:annotation><xs:documentation>R&amp;D &lt;draft&gt; \u00e9 \u2713</xs:documentation></xs:annotation>"
                + "</xs:element>").getBytes("UTF-8"));

        type.updateReferences(scenario, new emds.epi.decl.modell.ReferenceTranslator(false,
                Collections.<Reference<?>, Reference<?>>singletonMap(schemaRef,
                        new Reference<XMLSchema>(scenario.getUnqiueID(), "XMLSchema", 777))));
        assertEquals("R&D <draft> \u00e9 \u2713", documentation(type.getContentBytes()));

        type.changeScenarioIdentifier(scenario, UUID.randomUUID().toString());
        assertEquals("R&D <draft> \u00e9 \u2713", documentation(type.getContentBytes()));
    }
}
