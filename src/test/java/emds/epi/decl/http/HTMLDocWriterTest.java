/*
 * Renders two error pages through HTMLDocWriter into StringWriters and checks fragments of the
 * markup. The first is a bare status page with a stack trace, and the second is a detailed page
 * built from an ErrorContext and a ScenarioContext that has a processing element.
 */
package emds.epi.decl.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The HTTP error page names the status with its reason, escapes the message and stack trace and
 * lists the scenario, the processing element and the error context.
 */
class HTMLDocWriterTest
{
    @Test
    void errorPages() throws IOException
    {
        StringWriter plain = new StringWriter();
        // With a null reason, the title uses the status name NOT_FOUND for 404, and the characters
        // <, > and & in the trace must come out as entities.
        new HTMLDocWriter("UTF-8").writeError(404, null, "at Orders.<init>(x & y)", plain);
        String page = plain.toString();
        // The meta charset is the encoding passed to the constructor.
        assertTrue(page.startsWith("<html>\n<head>\n<meta charset='UTF-8'/>\n<title>Error 404 NOT_FOUND</title>"), page);
        assertTrue(page.contains("<h1>HTTP ERROR 404</h1>"), page);
        assertTrue(page.contains("<pre>at Orders.&lt;init&gt;(x &amp; y)</pre>"), page);
        // The page ends with a newline after the closing html tag.
        assertTrue(page.endsWith("</body>\n</html>\n"), page);

        ScenarioContext scenario = new ScenarioContext("urn:orders", "Orders", null);
        ElementContext processor = new ElementContext();
        processor.setName("Inbound");
        processor.setType("Channel");
        processor.setReference("urn:orders:Channel#1");
        scenario.setProcessor(processor);
        ErrorContext error = new ErrorContext();
        error.setErrorMessage("no <order>");
        error.setExceptionType("TechnicalException");
        StringWriter detailed = new StringWriter();
        // The given reason "failed" takes the place of the status name in the title.
        new HTMLDocWriter("UTF-8").writeError(500, "failed", error, scenario, detailed);
        page = detailed.toString();
        assertTrue(page.contains("<title>Error 500 failed</title>"), page);
        // Each section is a table with a caption, and each row is a th with scope='row' followed
        // by a td, with a newline after every row.
        assertTrue(page.contains("<caption>Scenario</caption>\n<tr><th scope='row'>Name</th><td>Orders</td></tr>"), page);
        assertTrue(page.contains("<caption>Processing element</caption>\n<tr><th scope='row'>Name</th><td>Inbound</td></tr>\n"
            + "<tr><th scope='row'>Type</th><td>Channel</td></tr>"), page);
        // The error message is escaped just like the stack trace.
        assertTrue(page.contains("<tr><th scope='row'>Exception</th><td>TechnicalException</td></tr>\n"
            + "<tr><th scope='row'>Message</th><td>no &lt;order&gt;</td></tr>"), page);
    }
}
