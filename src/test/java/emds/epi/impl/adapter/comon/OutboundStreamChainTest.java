/*
 * Writes a small XML message through an outbound chain of the test serializer and one configured
 * gzip step, then unzips the bytes to check prefix, suffix, XML declaration and content. The
 * static calls list is shared by the step and the test; the step appends on configure,
 * pre-processing, post-processing and error. The list is never cleared, so the expectations count
 * every call since the class was loaded. A binary message and an unknown step name show the two
 * failure paths.
 */
package emds.epi.impl.adapter.comon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * OutboundStreamChain writes a message through its serializer and the steps of
 * config/stream_filters.xml (a gzip step of the test).
 */
public class OutboundStreamChainTest
{
    /**
     * Filled by GzipStep callbacks in call order and read by the test to check the lifecycle.
     */
    static final List<String> calls = new ArrayList<String>();

    /** Test step: compresses the stream. */
    public static class GzipStep implements OutboundStreamStep
    {
        @Override
        public void configure(StreamStepConfig config, ScenarioElement parent)
        {
            calls.add("configure " + config.getStepDescriptorName());
        }

        @Override
        public OutputStream getOutputStream(OutputStream stream) throws emds.epi.decl.exceptions.EpiBaseException
        {
            try
            {
                // Wraps the downstream stream; the GZIPOutputStream constructor writes the gzip
                // header and can throw IOException, which becomes a non-repeatable
                // TechnicalException.
                return new GZIPOutputStream(stream);
            }
            catch (IOException e)
            {
                throw new emds.epi.decl.exceptions.TechnicalException(e, false);
            }
        }

        @Override
        public String getDefaultFileEnding()
        {
            // Appended after the serializer's own ending, giving .xml.gz.
            return "gz";
        }

        @Override
        public void onPreProcessing(Message message, Map<String, Object> context)
        {
            calls.add("pre");
        }

        @Override
        public void onPostProcessing()
        {
            calls.add("post");
        }

        @Override
        public void onError(Exception ex)
        {
            calls.add("error");
        }
    }

    @Test
    public void writesThroughSerializerAndSteps() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("a"), null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream("<a>x</a>".getBytes(StandardCharsets.UTF_8)));
        Message msg = builder.getMessage();

        // The chain is built from the serializer registered as "test" and the step named
        // test.gzip; the step is configured while the chain is built.
        OutboundStreamChain chain = new OutboundStreamChain(MessageSerializerFactoryImpl.getInstance().createMessageSerializer("test", null),
            Collections.singletonList(new StreamStepConfig("test.gzip")), null);
        assertEquals(".xml.gz", chain.getFileEnding(null));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The prefix [ and suffix ] are written inside the compressed stream, around the message.
        // Closing the returned stream writes the gzip trailer; without it the bytes cannot be
        // fully unzipped.
        chain.writeMessageToStream(out, msg, null, new HashMap<String, Object>(), "[".getBytes(), "]".getBytes()).close();
        String written = new String(StreamHelper.readContent(new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()))), StandardCharsets.UTF_8);
        assertTrue(written.startsWith("[<?xml version=\"1.0\" encoding=\"UTF-8\"") && written.endsWith("?><a>x</a>]"), written);
        // configure runs once at construction, pre before writing and post after; no error call in
        // between.
        assertEquals(List.of("configure test.gzip", "pre", "post"), calls);

        // a binary message cannot go through the XML serializer: the steps hear of the error
        Message binary = emds.epi.impl.adapter.stream.BinaryMessageDeSerializer.createMessage(new byte[] { 1 }, null, false);
        // The TechnicalException reaches the caller after the step's onError ran, which is why
        // "error" is the newest entry.
        assertThrows(emds.epi.decl.exceptions.TechnicalException.class,
            () -> chain.writeMessageToStream(new ByteArrayOutputStream(), binary, null, new HashMap<String, Object>()));
        assertEquals("error", calls.get(calls.size() - 1));
        // An unknown step name fails while the chain is built, even with no serializer.
        assertThrows(ConfigurationException.class,
            () -> new OutboundStreamChain(null, Collections.singletonList(new StreamStepConfig("unknown")), null));
    }
}
