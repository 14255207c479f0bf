/*
 * Round-trips messages through serializer pairs that the factory creates from a type name and a
 * config a lambda adjusts: read deserializes bytes and write serializes a message. Every call
 * makes a new config, so settings never carry over between calls. The tests cover carrying a
 * DOCTYPE through message properties, writing in a configured encoding, character-reference
 * escapes, binary content with its content type, and a second parse mode that must give the same
 * DOM.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializerFactory;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.serverstate.TestServer;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Messages round-trip through the XML and the binary serializer pairs of the program's serializer
 * types (config/serializer_types.xml) with the DOCTYPE, encoding and entity rules of the stream adapter.
 */
public class StreamAdapterTest
{
    /**
     * Shared by every helper; boot sets it after the server is started.
     */
    static MessageSerializerFactory factory;

    @BeforeAll
    static void boot()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        factory = MessageSerializerFactoryImpl.getInstance();
    }

    /**
     * Deserializes the bytes with a new config of the given type, passing an empty property map.
     */
    static Message read(String type, MessageSerializerConfigurer configurer, byte[] data) throws Exception
    {
        MessageDeSerializerConfigHolder holder = new MessageDeSerializerConfigHolder(factory, type, configurer);
        MessageDeSerializer deserializer = factory.createMessageDeSerializer("test", holder.config);
        return deserializer.createMessageFromStream(new ByteArrayInputStream(data), new HashMap<String, String>(), false);
    }

    /**
     * Serializes the message into memory and returns the written bytes.
     */
    static byte[] write(String type, MessageSerializerConfigurer configurer, Message msg) throws Exception
    {
        MessageDeSerializerConfigHolder holder = new MessageDeSerializerConfigHolder(factory, type, configurer);
        MessageSerializer serializer = factory.createMessageSerializer("test", holder.config);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        serializer.serializeMessage(msg, out, null);
        return out.toByteArray();
    }

    @Test
    public void xmlRoundTripKeepsDoctypeAndEncoding() throws Exception
    {
        byte[] in = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE order SYSTEM \"order.dtd\">\n<order>\u00e4</order>"
            .getBytes(StandardCharsets.ISO_8859_1);
        // With ignoreDoctype, the declaration is taken out of the stream and kept as the DOCTYPE
        // property.
        Message msg = read("in.xml", c -> ((XMLDeSerializerConfig) c).setIgnoreDoctype(true), in);
        assertEquals("order SYSTEM \"order.dtd\"", msg.getProperties().get("DOCTYPE"));
        assertEquals("text/xml", msg.getProperties().get("Content-Type"));

        // The writer puts the DOCTYPE property back; the output is decoded as ISO-8859-1 because
        // it stays in the input's encoding.
        String out = new String(write("out.xml", c -> ((XMLSerializerConfig) c).setUseDoctypeFromMsgProps(true), msg), StandardCharsets.ISO_8859_1);
        // The writer puts no line break between the XML declaration and the DOCTYPE.
        assertTrue(out.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><!DOCTYPE order SYSTEM \"order.dtd\">"), out);
        assertTrue(out.endsWith("<order>\u00e4</order>"), out);

        // Reading the output back proves the ä survived the ISO-8859-1 round trip.
        Message back = read("in.xml", c -> ((XMLDeSerializerConfig) c).setIgnoreDoctype(true), out.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("\u00e4", back.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());

        // without ignoreDoctype the declaration stays in the stream and no property is set
        Message plain = read("in.xml", c -> { }, "<!DOCTYPE a><a/>".getBytes(StandardCharsets.US_ASCII));
        assertNull(plain.getProperties().get("DOCTYPE"));
        // a binary message has no XML form
        Message binary = read("in.binary", c -> { }, new byte[] { 1 });
        // Writing a binary message with an XML serializer throws a TechnicalException.
        assertThrows(TechnicalException.class, () -> write("out.xml", c -> { }, binary));
    }

    @Test
    public void entityEscapesWriteCharacterReferences() throws Exception
    {
        // An ä followed by a character outside the Basic Multilingual Plane, written as a
        // surrogate pair.
        String text = "\u00e4\ud83d\ude00";
        Message msg = read("in.xml", c -> { }, ("<a>" + text + "</a>").getBytes(StandardCharsets.UTF_8));
        // The same escapes are checked with the default-namespace setting off and on.
        for (boolean domSerializer : new boolean[] { false, true })
        {
            MessageSerializerConfigurer escapes = c ->
            {
                ((XMLSerializerConfig) c).setWriteEntityEscapes(true);
                ((XMLSerializerConfig) c).setUseDefaultNamespace(domSerializer);
                ((XMLSerializerConfig) c).setEncoding("UTF-8");
            };
            String out = new String(write("out.xml", escapes, msg), StandardCharsets.UTF_8);
            // The ä becomes &#xE4;, and the next character must also be written as a reference.
            assertTrue(out.contains("<a>&#xE4;&#"), out);
            Message back = read("in.xml", c -> { }, out.getBytes(StandardCharsets.UTF_8));
            // Parsing the references gives back the original text, including the supplementary
            // character.
            assertEquals(text, back.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
        }
    }

    @Test
    public void xmlIsWrittenInTheConfiguredEncoding() throws Exception
    {
        // The euro sign exists in windows-1252 but not in ISO-8859-1, so it tests the declared
        // encoding.
        Message msg = read("in.xml", c -> { }, "<?xml version=\"1.0\" encoding=\"windows-1252\"?><a>Gr\u00fc\u00dfe \u20ac</a>"
            .getBytes("windows-1252"));
        // Only the output encoding changes; the text must come out as UTF-8.
        byte[] out = write("out.xml", c -> ((XMLSerializerConfig) c).setEncoding("UTF-8"), msg);
        assertTrue(new String(out, StandardCharsets.UTF_8).endsWith("<a>Gr\u00fc\u00dfe \u20ac</a>"), new String(out, StandardCharsets.UTF_8));
        Message back = read("in.xml", c -> { }, out);
        assertEquals("Gr\u00fc\u00dfe \u20ac", back.getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
    }

    @Test
    public void binaryRoundTripKeepsBytesAndContentType() throws Exception
    {
        // Bytes 0x80 and 0xff on their own are not valid UTF-8, so the unchanged output shows
        // binary content is never decoded, even with a charset set.
        byte[] data = { 0, (byte) 0x80, (byte) 0xff, 10 };
        Message msg = read("in.binary", c ->
        {
            ((BinaryDeSerializerConfig) c).setPrimaryType("text");
            ((BinaryDeSerializerConfig) c).setSubType("plain");
            ((BinaryDeSerializerConfig) c).setCharset("UTF-8");
        }, data);
        StreamRepresentation stream = msg.getContent(StreamRepresentation.class);
        // The content type is built from the primary type, the subtype and the charset.
        assertEquals("text/plain; charset=UTF-8", stream.getContentType());
        assertArrayEquals(data, StreamHelper.readContent(stream.getStream()));
        assertArrayEquals(data, write("out.binary", c -> { }, msg));
    }

    @Test
    public void deferredParsingGivesTheContentOfImmediateParsing() throws Exception
    {
        byte[] in = "<?xml version='1.0' encoding='ISO-8859-1'?><o:a xmlns:o='urn:o'><b n='1'>\u00e4</b></o:a>".getBytes(StandardCharsets.ISO_8859_1);
        Message now = read("in.xml", c -> { }, in);
        // Parse mode 1 is the mode the test name calls deferred; its DOM must be equal, namespaces
        // and attributes included, to that of the default mode.
        Message later = read("in.xml", c -> c.setParseMode(1), in);
        assertTrue(now.getContent(DOMRepresentation.class).getDocument()
            .isEqualNode(later.getContent(DOMRepresentation.class).getDocument()));
    }

    /** Sets up a serialization config created by the factory. */
    interface MessageSerializerConfigurer
    {
        /**
         * Applies the test's settings to a config the factory has just created.
         */
        void configure(emds.epi.decl.modell.MessageSerializationConfig config);
    }

    /** A config of a serializer type, made by the factory and set up by the test. */
    static final class MessageDeSerializerConfigHolder
    {
        final emds.epi.decl.modell.MessageSerializationConfig config;

        /**
         * Creates the config for the type and hands it to the configurer before any serializer is
         * made from it.
         */
        MessageDeSerializerConfigHolder(MessageSerializerFactory factory, String type, MessageSerializerConfigurer configurer)
            throws Exception
        {
            config = factory.createSerializationConfig(type);
            configurer.configure(config);
        }
    }
}
