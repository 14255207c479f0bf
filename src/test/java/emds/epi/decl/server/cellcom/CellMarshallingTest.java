/*
 * Tests the byte format used by the cell communication. CellMarshalling writes a variable
 * container to a DataOutputStream and reads it back; the round trip needs the test server and the
 * server's security context because messages live in the MessageStore. The field helpers are
 * written one after the other and read back in the same order. Acknowledgement is saved and read
 * with the same int argument, and CellKPIProfiler is fed start times and checked for its counts
 * and its size limit.
 */
package emds.epi.decl.server.cellcom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.common.OrchestraLink;
import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.processengine.LocalVars;
import emds.epi.impl.serverstate.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/** A variable container goes to bytes and back the same; the KPI profiler keeps statistics. */
class CellMarshallingTest
{
    @Test
    void variableContainerRoundTrip() throws Exception
    {
        TestServer.start();
        // Acting as the server lets the test obtain the MessageStore and build messages in it.
        SecurityContext.assignAndImpersonateServer();
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        QName type = new QName("urn:test", "order");
        // The message is typed {urn:test}order and carries the property k with value v, both
        // checked after the round trip.
        MessageStreamBuilder builder = store.getMessageBuilder(type, Collections.singletonMap("k", "v"),
            MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(
            "<o:order xmlns:o='urn:test'><id>42</id></o:order>".getBytes(StandardCharsets.UTF_8)));
        Message message = builder.getMessage();
        // The list holds the very message stored as MSG, so the round trip can show whether a
        // shared message keeps one identity.
        MessageList list = store.getMessageListFactory().createAnonymousMessageList(QualityOfService.VOLATILE);
        list.add(message);

        ScenarioContext scenario = new ScenarioContext("ref", "Orders", "desc");
        ElementContext processor = new ElementContext();
        processor.setName("step");
        processor.setRetry(2);
        scenario.setProcessor(processor);
        ErrorContext errorContext = new ErrorContext();
        errorContext.setErrorMessage("boom");
        errorContext.setLine(12);

        LocalVars vars = new LocalVars();
        vars.setVariable("MSG", message);
        vars.setVariable("LIST", list);
        vars.setVariable("text", "h\u00e4llo");
        vars.setVariable("count", 7);
        vars.setVariable("name", type);
        vars.setVariable("data", new byte[] { 1, 2, 3 });
        // A link with node, scenario, type, number and instance, which the test expects to print
        // as those five parts in that order.
        vars.setVariable("link", new OrchestraLink("scn", "ProcessModell", 3, "I1", "node1"));
        // The default error nests the scenario context with its processor and the error context,
        // so nested objects are covered too.
        vars.setDefaultError(new ErrorObject("E1", "failed", scenario, errorContext));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CellMarshalling.marshall(new DataOutputStream(bytes), vars);
        // The container is read back from exactly the bytes written, with nothing around them.
        VariableContainer back = CellMarshalling.unMarshall(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Message msgBack = (Message)back.getVariable("MSG");
        assertEquals(type, msgBack.getMessageType());
        assertEquals("v", msgBack.getProperties().get("k"));
        assertEquals("42", msgBack.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
        // The list element must be the same object as the MSG variable, not an equal copy, so a
        // message referenced twice is restored once.
        assertSame(msgBack, ((MessageList)back.getVariable("LIST")).get(0));
        assertEquals("h\u00e4llo", back.getVariable("text"));
        // The count comes back as Integer 7, so the number keeps its boxed type.
        assertEquals(7, back.getVariable("count"));
        assertEquals(type, back.getVariable("name"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])back.getVariable("data"));
        assertEquals("orc://node1/scn/ProcessModell/3/I1", back.getVariable("link").toString());
        ErrorObject error = back.getDefaultError();
        assertEquals("E1", error.getErrorCode());
        assertEquals("boom", error.getErrorContext().getErrorMessage());
        assertEquals(12, error.getErrorContext().getLine());
        assertEquals("Orders", error.getScenarioContext().getName());
        assertEquals(2, error.getScenarioContext().getProcessor().getRetry());
    }

    @Test
    void fieldHelpersRoundTrip() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        CellMarshalling.writeQName(out, new QName("urn:a", "b"));
        // A null QName is written as well and must read back as null.
        CellMarshalling.writeQName(out, null);
        CellMarshalling.writeEnum(out, QualityOfService.VOLATILE);
        // The enum is written twice: the first read resolves it through the class registered under
        // QualityOfService, the second finds no class and returns the given default.
        CellMarshalling.writeEnum(out, QualityOfService.VOLATILE);
        // A null byte array must come back as null, not as an empty array.
        CellMarshalling.writeByteArray(out, null);
        // Without node and instance the link prints with local as its node and an empty instance.
        CellMarshalling.writeOrchestraLink(out, new OrchestraLink("s", "T", 1));
        CellMarshalling.writeOrchestraLink(out, null);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(new QName("urn:a", "b"), CellMarshalling.readQName(in));
        assertEquals(null, CellMarshalling.readQName(in));
        // The reads follow the order of the writes above, as each helper consumes only its own
        // bytes.
        assertEquals(QualityOfService.VOLATILE, CellMarshalling.readEnum(in,
            Collections.singletonMap("QualityOfService", (Class)QualityOfService.class), null));
        assertEquals(QualityOfService.UNDEFINED, CellMarshalling.readEnum(in,
            Collections.emptyMap(), QualityOfService.UNDEFINED));
        assertEquals(null, CellMarshalling.readByteArray(in));
        assertEquals("orc://local/s/T/1/", CellMarshalling.readOrchestraLink(in).getURN());
        assertEquals(null, CellMarshalling.readOrchestraLink(in));
    }

    @Test
    void acknowledgementWithLongStackTraceRoundTrip() throws Exception
    {
        Acknowledgement ack = new Acknowledgement();
        ack.setMessage("\u00e4");
        // Each line is 30 characters, so 3000 repetitions make 90000 characters, more than the
        // 65535 bytes DataOutputStream.writeUTF allows, and the stack trace cannot take the short
        // form.
        ack.setStacktrace("at emds.Cell.run(Cell.java:1)\n".repeat(3000));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After the flag, writeUTF writes a two-byte length, here 2, followed by the two bytes of
        // the character.
        ack.saveTo(new DataOutputStream(bytes), 1);
        // a short string keeps its form: flag 1, then writeUTF
        assertArrayEquals(new byte[] { 0, 1, 0, 2, (byte)0xc3, (byte)0xa4 }, Arrays.copyOf(bytes.toByteArray(), 6));

        Acknowledgement back = new Acknowledgement();
        // Reading with the same argument 1 must return both strings unchanged, the long stack
        // trace included.
        back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
        assertEquals("\u00e4", back.getMessage());
        assertEquals(ack.getStacktrace(), back.getStacktrace());
    }

    @Test
    void profilerKeepsStatisticsAndDropsOldestEntries() throws Exception
    {
        CellKPIProfiler profiler = new CellKPIProfiler();
        long now = System.currentTimeMillis();
        // Two calls of the same KPI started 40 and 20 milliseconds ago form one entry with two
        // invocations; the maximum execution time is at least the 40 ms of the older call.
        profiler.reportUsage("call", now - 40);
        profiler.reportUsage("call", now - 20);
        List<CellKeyPerformanceIndicator> usage = profiler.getKpiUsage();
        assertEquals(1, usage.size());
        assertEquals(2, usage.get(0).getSnapShot().getInvocation());
        assertTrue(usage.get(0).getSnapShot().getMaxExecutionTime() >= 40);

        // Adds 150 more names, 151 in all; 100 stay, and k0 is dropped while call, reported first
        // but with later start times than every k entry, is kept, so entries are not dropped in
        // order of first report.
        for (int i = 0; i < 150; i++)
        {
            profiler.reportUsage("k" + i, now - 1000 + i);
        }
        usage = profiler.getKpiUsage();
        assertEquals(100, usage.size());
        assertTrue(usage.stream().anyMatch(k -> k.getKpiName().equals("call")));
        assertTrue(usage.stream().noneMatch(k -> k.getKpiName().equals("k0")));
    }
}
