/*
 * Reads small WSDL documents into a WSDLComposition; the documents are assembled from the string
 * constants below and written to a temporary file. ServiceBuilder turns them into scenario
 * elements, and WSDLBuilder, WSDLSimpleSoapBuilder and WSDLEmitter write WSDL back. Each
 * ServiceBuilder is used in a fixed order: prepare, importTypes, then createServiceDeclaration or
 * createServiceProvider. Further tests re-read exported WSDL and follow imports across files. They
 * also check the errors for a binding without protocol and for missing messages.
 */
package emds.util.wsdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceDeclaration;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.ServiceProvider;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.impl.modell.FileContainer;
import emds.epi.impl.modell.StreamBasedFileSystemScenario;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.XMLElementDef;
import emds.util.swing.ProgressIndicator;
import emds.util.wsdl.xml.WSDLEmitter;
import emds.util.wsdl.xml.WSDLReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A WSDL imported into a scenario as service declaration, provider, message types and schema, and a
 * WSDL exported from the imported operations.
 */
class WsdlImportExportTest
{
    /**
     * One schema with two elements: GetOrder, a sequence holding an int id, and Order, a string.
     * The qualified elementFormDefault puts the local id element in the target namespace too.
     */
    private static final String TYPES = "<types><xsd:schema targetNamespace='urn:orders' elementFormDefault='qualified'>"
            + "<xsd:element name='GetOrder'><xsd:complexType><xsd:sequence><xsd:element name='id' type='xsd:int'/>"
            + "</xsd:sequence></xsd:complexType></xsd:element><xsd:element name='Order' type='xsd:string'/>"
            + "</xsd:schema></types>";
    /**
     * Each message has one part named parameters, which refers to an element of the schema.
     */
    private static final String MESSAGES = "<message name='GetOrderRequest'><part name='parameters' element='tns:GetOrder'/>"
            + "</message><message name='GetOrderResponse'><part name='parameters' element='tns:Order'/></message>";
    /**
     * One operation with input and output, which the import turns into a request-response pattern.
     */
    private static final String PORT_TYPE = "<portType name='OrderPort'><operation name='getOrder'>"
            + "<input message='tns:GetOrderRequest'/><output message='tns:GetOrderResponse'/></operation></portType>";
    /**
     * A SOAP document binding with literal bodies; its soap:binding element is the protocol
     * element that reportsMissingBindingAndMessage removes.
     */
    private static final String BINDING = "<binding name='OrderBinding' type='tns:OrderPort'>"
            + "<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
            + "<operation name='getOrder'><soap:operation soapAction='urn:getOrder'/>"
            + "<input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>";
    /**
     * One service with one SOAP port using the binding above.
     */
    private static final String SERVICE = "<service name='OrderService'><port name='OrderPortSoap' binding='tns:OrderBinding'>"
            + "<soap:address location='http://localhost:8080/orders'/></port></service>";

    /**
     * The progress callbacks discard every event.
     */
    private static final ProgressIndicator PROGRESS = new ProgressIndicator()
    {
        public void onProgressStart(String title) { }
        public void onProgressEnd(int severity) { }
        public void onMessage(int severity, String msg) { }
    };

    /**
     * A fresh directory for each test, holding its WSDL files and scenarios.
     */
    @TempDir
    File tmp;

    private WSDLComposition read(String body) throws Exception
    {
        return read("orders.wsdl", body);
    }

    /**
     * The body is wrapped in a definitions element declaring the WSDL, SOAP, schema and tns
     * prefixes used by the constants. The document is written to a file so that the reader loads
     * it through a URL, and a relative import location then finds sibling files in the same
     * directory.
     */
    private WSDLComposition read(String name, String body) throws Exception
    {
        File file = new File(tmp, name);
        Files.write(file.toPath(), ("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' "
                + "xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:tns='urn:orders' targetNamespace='urn:orders'>" + body + "</definitions>").getBytes("UTF-8"));
        WSDLComposition composition = new WSDLComposition();
        new WSDLReader(composition).readWSDLDocumentFromURL(file.toURI().toURL());
        return composition;
    }

    private ServiceBuilder builder(StreamBasedFileSystemScenario scenario, WSDLComposition composition) throws Exception
    {
        // The builder takes the first service of the composition and the port type OrderPort from
        // the tns namespace.
        return new ServiceBuilder(scenario, composition, composition.getAllServices().get(0), PROGRESS, false,
                new QName("urn:orders", "OrderPort"));
    }

    private static String emit(WSDLComposition composition, String namespace) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exports the composition's WSDL for the given namespace and serializes the resulting node
        // as UTF-8 text.
        XMLHelper.writeNode(out, new WSDLEmitter().exportWSDL(composition, composition.getWSLD(namespace), ""), "UTF-8", true);
        return out.toString("UTF-8");
    }

    @Test
    void importsWsdlIntoScenarioAndExportsIt() throws Exception
    {
        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "S")), 91);
        WSDLComposition composition = read(TYPES + MESSAGES + PORT_TYPE + BINDING + SERVICE);
        ServiceBuilder builder = builder(scenario, composition);
        // The null cast picks the ServiceDeclaration overload of prepare; types are imported
        // before the declaration is created.
        builder.prepare((ServiceDeclaration) null);
        builder.importTypes();
        ServiceDeclaration declaration = builder.createServiceDeclaration(null, false, "orders.wsdl");

        // The declaration is named after the service and the port type, joined by an underscore.
        assertEquals("OrderService_OrderPort", declaration.getName());
        assertEquals(new QName("urn:orders", "OrderBinding"), declaration.getBindings().get(0).getName());
        assertEquals(BindingType.SoapBinding, declaration.getBindings().get(0).getBindingType());
        List<Reference<ServiceInterface>> operations = declaration.getOperations();
        ServiceInterface operation = scenario.load(operations.get(0));
        assertEquals("getOrder", operation.getName());
        // An input together with an output gives REQUEST_RESPONSE.
        assertEquals(ServiceExchangePattern.REQUEST_RESPONSE, operation.getExchangePattern());
        MessageType request = scenario.load(operation.getRequestParameters().get(0).getMessageType());
        // The request message type is rooted at the GetOrder element, and its first child id
        // carries the target namespace because of the qualified element form.
        assertEquals(new QName("urn:orders", "GetOrder"), request.getMessageTypeRootName());
        assertEquals(new QName("urn:orders", "id"), ((XMLElementDef) request.getContentTree(scenario).getChildDefs().get(0)).getName());
        assertEquals("urn:orders", scenario.load(request.getIncludedSchema()).getTargetNamespace());
        // Importing the types leaves exactly one XMLSchema in the scenario.
        assertEquals(1, scenario.getInfos(XMLSchema.class).size());

        // A second builder over the same composition goes through the same steps for the provider
        // side, using the ServiceProvider overload of prepare.
        ServiceBuilder providerBuilder = builder(scenario, composition);
        providerBuilder.prepare((ServiceProvider) null);
        providerBuilder.importTypes();
        ServiceProvider provider = providerBuilder.createServiceProvider(null, false, "orders.wsdl");
        assertEquals(new QName("urn:orders", "OrderPort"), provider.getPublicInterfaceName());
        assertEquals(1, provider.getPorts().size());

        // The export rebuilds messages, the port type and the bindings from the imported
        // operations; the checks below find the parameters part and the soapAction again.
        WSDLBuilder wsdlBuilder = new WSDLBuilder(scenario, "urn:orders");
        wsdlBuilder.append("urn:orders", operations);
        wsdlBuilder.appendPortType(new QName("urn:orders", "OrderPort"), operations);
        wsdlBuilder.appendBindings(new QName("urn:orders", "OrderPort"), declaration.getBindings());
        String exported = emit(wsdlBuilder.getWSDLComposition(), "urn:orders");
        assertTrue(exported.contains("<part element=\"tns:GetOrder\" name=\"parameters\"/>"), exported);
        assertTrue(exported.contains("soapAction=\"urn:getOrder\""), exported);

        // The simple SOAP builder derives its names from the given service name: OrderExport gives
        // OrderExportBinding on port type OrderExportPortType, and the port address is taken from
        // SOAPPortData.
        WSDLComposition simple = new WSDLSimpleSoapBuilder(scenario, "urn:exp").generateWSDL(
                new QName("urn:exp", "OrderExport"), new SOAPPortData("http://localhost:8080/export"), operations);
        String simpleWsdl = emit(simple, "urn:exp");
        assertTrue(simpleWsdl.contains("<binding name=\"OrderExportBinding\" type=\"tns:OrderExportPortType\">"), simpleWsdl);
        assertTrue(simpleWsdl.contains("location=\"http://localhost:8080/export\""), simpleWsdl);
        assertTrue(simpleWsdl.contains("name=\"GetOrder\""), simpleWsdl);
    }

    @Test
    void orchestraBindingKeepsOperationNamespaceOnExport() throws Exception
    {
        // The binding uses the emds binding and operation elements, and its operation carries a
        // namespace. The replace below declares the emds prefix on the binding element, because
        // the definitions wrapper of read does not declare it.
        String binding = "<binding name='OrderBinding' type='tns:OrderPort'><emds:binding style='internal service'/>"
                + "<operation name='getOrder'><emds:operation name='getOrder' namespace='urn:orders'/></operation></binding>";
        String exported = emit(read(TYPES + MESSAGES + PORT_TYPE + binding.replace("<binding ",
                "<binding xmlns:emds='urn:emds:wsdl:service' ")), "urn:orders");
        // The exported text is written and read again, so the check covers export and re-import
        // together.
        File file = new File(tmp, "exported.wsdl");
        Files.write(file.toPath(), exported.getBytes("UTF-8"));
        WSDLComposition again = new WSDLComposition();
        new WSDLReader(again).readWSDLDocumentFromURL(file.toURI().toURL());
        // The namespace in the protocol data of getOrder survives the round trip.
        assertEquals("urn:orders", ((OrchestraMethodBinding) again.getAllBindings().get(0).findBinding("getOrder")
                .getProtocollData()).getNamespace());
    }

    @Test
    void importsAbstractPartInTheSameNamespace() throws Exception
    {
        // This first read writes abstract.wsdl into the temporary directory, where the next
        // document's import finds it by its relative location.
        read("abstract.wsdl", TYPES + MESSAGES + PORT_TYPE);
        // The importing document, in the same namespace, supplies only binding and service; the
        // operation still comes from the imported port type.
        WSDLComposition composition = read("<import namespace='urn:orders' location='abstract.wsdl'/>" + BINDING + SERVICE);
        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "I")), 91);
        ServiceBuilder builder = builder(scenario, composition);
        builder.prepare((ServiceDeclaration) null);
        builder.importTypes();
        ServiceDeclaration declaration = builder.createServiceDeclaration(null, false, "orders.wsdl");
        assertEquals("getOrder", scenario.load(declaration.getOperations().get(0)).getName());

        read("mid.wsdl", "<import namespace='urn:orders' location='abstract.wsdl'/>" + BINDING);
        // Across a chain of two imports, main to mid to abstract, the composition still collects
        // exactly one port type, one binding and one service, so nothing is counted twice.
        WSDLComposition chain = read("main.wsdl", "<import namespace='urn:orders' location='mid.wsdl'/>" + SERVICE);
        assertEquals(1, chain.getAllPortTypes().size());
        assertEquals(1, chain.getAllBindings().size());
        assertEquals(1, chain.getAllServices().size());
    }

    @Test
    void derivedOperationOfAScenarioNotDeployedKeepsItsOwnPattern() throws Exception
    {
        TestServer.start();
        ServiceInterface derived = new ServiceInterface("NotDeployed", 2);
        derived.setExchangePattern(ServiceExchangePattern.REQUEST);
        derived.setParameter(new ArrayList<>());
        // The derived interface extends version 1 of NotDeployed, which the running server has not
        // deployed; its own pattern and empty parameter list are still returned.
        derived.setExtendedInterface(new Reference<ServiceInterface>("NotDeployed", ServiceInterface.TYPE_NAME, 1));
        assertEquals(ServiceExchangePattern.REQUEST, derived.getExchangePattern());
        assertTrue(derived.getParameter().isEmpty());
    }

    @Test
    void reportsMissingBindingAndMessage() throws Exception
    {
        // Removing soap:binding leaves the binding without a protocol, and reading the document
        // already fails with TechnicalException.
        String noProtocol = BINDING.replace("<soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>", "");
        assertThrows(TechnicalException.class, () -> read(TYPES + MESSAGES + PORT_TYPE + noProtocol + SERVICE));

        StreamBasedFileSystemScenario scenario =
                StreamBasedFileSystemScenario.createNewScenario(new FileContainer(new File(tmp, "M")), 91);
        // Without MESSAGES the document still reads, and prepare and importTypes succeed; only
        // createServiceDeclaration fails, with ConfigurationException.
        ServiceBuilder builder = builder(scenario, read(TYPES + PORT_TYPE + BINDING + SERVICE));
        builder.prepare((ServiceDeclaration) null);
        builder.importTypes();
        assertThrows(ConfigurationException.class, () -> builder.createServiceDeclaration(null, false, "orders.wsdl"));
    }
}
