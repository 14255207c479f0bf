/*
 * Tests WADL handling end to end: a small WADL document is read through XMLImporter in client and
 * service mode, RestHelper derives call parameters, a URL template and a method name from the
 * parsed model, and XMLExporter writes the model back. The read and write helpers work in memory
 * on UTF-8 bytes, so each export can be fed straight into another import. Round trips check that
 * an export, read again and written again, gives the same text, and further tests cover nested
 * resources and documents that are refused.
 */
package emds.epi.decl.modell.wadl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * A WADL read in both modes, the parameters derived from it and the document written back.
 */
class WadlImportExportTest
{
    /**
     * One resource with a required integer template parameter id; its GET takes a boolean query
     * parameter and a string header parameter and answers 200 with plain text, while its DELETE
     * has no request at all.
     */
    private static final String WADL = "<application xmlns='http://wadl.dev.java.net/2009/02' "
            + "xmlns:xsd='http://www.w3.org/2001/XMLSchema'><resources base='http://localhost:8080/orders/'>"
            + "<resource path='order/{id}'><param name='id' style='template' type='xsd:int' required='true'/>"
            + "<method name='GET'><request><param name='verbose' style='query' type='xsd:boolean'/>"
            + "<param name='X-Token' style='header' type='xsd:string'/></request>"
            + "<response status='200'><representation mediaType='text/plain'/></response></method>"
            + "<method name='DELETE'/></resource></resources></application>";

    private static Resources read(String wadl, XMLImporter.ImportMode mode) throws Exception
    {
        // The mode decides which method class the importer builds: ClientMethod in client mode and
        // Method in service mode, as the first test checks.
        return new XMLImporter(new ByteArrayInputStream(wadl.getBytes("UTF-8")), mode).readResources();
    }

    private static String write(Resources resources) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        new XMLExporter(writer, "UTF-8").writeResources(resources);
        // The stream writer is closed before the buffer is read so that nothing it still holds is
        // missing from the returned text.
        writer.close();
        return out.toString("UTF-8");
    }

    @Test
    void importsDerivesParametersAndExports() throws Exception
    {
        Resources client = read(WADL, XMLImporter.ImportMode.CLIENT);
        Resource resource = client.getResources().get(0);
        AbstractMethod get = resource.getMethods().get(0);
        assertTrue(get instanceof ClientMethod);
        // Expected order: the template id, then the query and header parameters of the request,
        // then the two outputs; the header name X-Token appears as XToken without its hyphen.
        assertEquals("[id : int (INPUT), verbose : boolean (INPUT), XToken : string (INPUT), MSG : message (OUTPUT), "
                + "HTTPStatusCode : int (OUTPUT)]", RestHelper.getParameters(resource, get).toString());
        // DELETE has no request, so besides the resource's template id only a URL input remains.
        assertEquals("[id : int (INPUT), URL : string (INPUT)]",
                RestHelper.getServiceParameters(resource, resource.getMethods().get(1)).toString());
        // The query parameter becomes a {?verbose} expansion after the path; the header parameter
        // does not enter the template.
        assertEquals("order/{id}{?verbose}", RestHelper.createUrlTemplateString(resource, get.getRequest()));
        // The name joins the HTTP method and the resource path with an underscore, which keeps GET
        // and DELETE on the same path apart.
        assertEquals("GET_order/{id}", RestHelper.getUniqueMethodName(resource, get));

        Resources service = read(WADL, XMLImporter.ImportMode.SERVICE);
        assertTrue(service.getResources().get(0).getMethods().get(0) instanceof Method);

        String exported = write(service);
        assertTrue(exported.contains("<param name=\"X-Token\" style=\"header\" type=\"xsd:string\"/>"), exported);
        Resources again = read(exported, XMLImporter.ImportMode.SERVICE);
        assertEquals("http://localhost:8080/orders/", again.getBase());
        // Writing the re-imported model must reproduce the first export exactly, so the export is
        // stable under a second import.
        assertEquals(exported, write(again));
    }

    @Test
    void exportKeepsDocOptionsAndDefaultOfParameters() throws Exception
    {
        // Swaps the boolean query parameter for one with a default, a titled doc and two options,
        // all of which must survive export and re-import.
        String wadl = WADL.replace("<param name='verbose' style='query' type='xsd:boolean'/>",
                "<param name='sort' style='query' type='xsd:string' default='asc'><doc title='Order'>sort order</doc>"
                + "<option value='asc'/><option value='desc'/></param>");
        String exported = write(read(wadl, XMLImporter.ImportMode.SERVICE));
        Parameter sort = read(exported, XMLImporter.ImportMode.SERVICE).getResources().get(0).getMethods().get(0)
                .getRequest().getParameters().get(0);
        assertEquals("asc", sort.getDefaultValue());
        assertEquals("Order", sort.getDoc().getTitle());
        assertEquals("[asc, desc]", sort.getAllowedValues().toString());
    }

    @Test
    void nestedResourcesJoinTheirPaths() throws Exception
    {
        // The outer resource articles holds {articleId}, which holds /comments with its own GET;
        // the copying Resources constructor is expected to list them with joined paths.
        Resources flat = new Resources(read(WADL.replace("order/{id}'>", "articles'><resource path='{articleId}'>")
                .replace("</resource>", "<resource path='/comments'><method name='GET'/></resource></resource></resource>"),
                XMLImporter.ImportMode.CLIENT));
        assertEquals("articles/{articleId}", flat.getResources().get(0).getPath());
        // The leading slash of /comments does not give a double slash when the paths are joined.
        assertEquals("articles/{articleId}/comments", flat.getResources().get(1).getPath());
    }

    @Test
    void rejectsDocumentThatIsNoWadl()
    {
        // A root element in a foreign namespace is refused by the reader with an
        // XMLStreamException.
        assertThrows(XMLStreamException.class, () -> read("<application xmlns='urn:other'/>", XMLImporter.ImportMode.CLIENT));
        // Changing the style of the query parameter to an unknown value fails with
        // IllegalArgumentException rather than being skipped.
        assertThrows(IllegalArgumentException.class, () -> read(WADL.replace("'query'", "'nonsense'"),
                XMLImporter.ImportMode.CLIENT));
    }
}
