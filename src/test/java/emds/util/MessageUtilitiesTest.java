/*
 * Tests message utilities against a running `TestServer`. XML messages are built through the
 * message store fetched from the `ServiceRegistry`, and binary ones through
 * `BinaryMessageDeSerializer`. The tests check `MessageCheckSum` fingerprints,
 * `AbbreviatedLocationPath` lookups of elements and attributes, and that `LexicalOrderedCounter`
 * values rise in string order.
 */
package emds.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.serverstate.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Utilities working on messages of the program's message store and on its identity service:
 * fingerprints, abbreviated paths into the content and the lexically ordered counter.
 */
class MessageUtilitiesTest
{
    private static final String ORDER = "<order><item n='1'>A</item><item n='2'><name>B</name></item></order>";

    /**
     * The server is started and impersonated once for the whole class; the `xml` helper depends on
     * both to reach the message store.
     */
    @BeforeAll
    static void boot()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
    }

    private static Message xml(String text) throws Exception
    {
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        // Creates a builder for messages with root name `order`; the helper returns a new message
        // on each call.
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("order"), null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return builder.getMessage();
    }

    @Test
    void fingerprintsOfBinaryAndStructuredMessages() throws Exception
    {
        byte[] data = "Order 4711".getBytes(StandardCharsets.UTF_8);
        Message binary = BinaryMessageDeSerializer.createMessage(data, null, false);
        // With `SHA-256` and `true`, the fingerprint of a binary message is the lowercase hex
        // digest of its raw bytes, which is the form `Hex.encodeHexString` produces.
        assertEquals(Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(data)),
            MessageCheckSum.getFingerprint(binary, "SHA-256", true));
        // The default fingerprint is 24 characters long, which is the padded Base64 length of a
        // 16-byte MD5 digest.
        assertEquals(24, MessageCheckSum.getFingerprint(binary).length(), "MD5 in Base64");

        // Two separately built messages with the same text share a fingerprint, so the fingerprint
        // depends only on content, while different content gives a different one.
        assertEquals(MessageCheckSum.getFingerprint(xml(ORDER)), MessageCheckSum.getFingerprint(xml(ORDER)));
        assertNotEquals(MessageCheckSum.getFingerprint(xml(ORDER)), MessageCheckSum.getFingerprint(xml("<order/>")));
    }

    @Test
    void abbreviatedPathsReadElementsAndAttributes() throws Exception
    {
        Message order = xml(ORDER);
        // A bare `item` returns the text of the first matching element, `A`.
        assertEquals("A", new AbbreviatedLocationPath("item").evaluate(order));
        // Indexes start at zero: `item[1]` is the second item, whose attribute `n` is `2`.
        assertEquals("2", new AbbreviatedLocationPath("item[1]/@n").evaluate(order));
        // A leading slash searches all descendants, so `/name` finds the `name` element nested in
        // the second item.
        assertEquals("B", new AbbreviatedLocationPath("/name").evaluate(order));
        assertEquals("A", new AbbreviatedLocationPath("/item").evaluate(order));
        // An index past the two items yields null, not an empty string.
        assertNull(new AbbreviatedLocationPath("item[2]").evaluate(order));
        // An argument that is not a message yields an empty string.
        assertEquals("", new AbbreviatedLocationPath("item").evaluate("no message"));
    }

    @Test
    void counterValuesAscendLexically() throws Exception
    {
        LexicalOrderedCounter counter = new LexicalOrderedCounter(1);
        // Only string order is checked (`compareTo`), since lexical ascent is the property the
        // counter has to guarantee.
        String previous = counter.nextValue();
        for (int i = 0; i < 25; i++)
        {
            String next = counter.nextValue();
            assertTrue(next.compareTo(previous) > 0, previous + " < " + next);
            previous = next;
        }
        // After 26 values, the last one still has the form `1`, 18 digits, a slash and one digit.
        assertTrue(previous.matches("1\\d{18}/\\d"), previous);
    }
}
