/*
 * Checks how the configured MessageStore builds messages of each kind and finds them again. It
 * covers parsed XML with properties, DOM construction, and binary mass data. It also checks that
 * XML parsing refuses malformed input and trailing text unless that text is allowed, and that
 * IdentityService strategies hand out ascending or distinct identifiers. boot starts the test
 * server, impersonates the server and caches the store in a static field that
 * MessageConstructorsTest also uses.
 */
package emds.epi.impl.messagestore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.message.BinaryMessageBuilder;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The MessageStore and IdentityService of the program's configuration build messages (stream, DOM
 * constructor, binary, mass data) with properties and identifiers and find them by identifier.
 */
public class MessageStoreTest
{
    /**
     * Set in boot; MessageConstructorsTest reads it after calling boot on this class.
     */
    static MessageStore store;

    @BeforeAll
    static void boot()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
    }

    @Test
    public void buildsMessagesOfEachKind() throws Exception
    {
        QName type = new QName("urn:test", "order");
        // The property k=v given at builder creation must reappear in the built message's
        // properties.
        MessageStreamBuilder xml = store.getMessageBuilder(type, Collections.singletonMap("k", "v"), MessageStreamBuilder.class, false);
        // The bytes are ISO-8859-1, as the declaration says, so the character ä must survive
        // parsing.
        xml.buildMessageContentFromXMLStream(new ByteArrayInputStream(
            "<?xml version='1.0' encoding='ISO-8859-1'?><o:order xmlns:o='urn:test'><!--c--><item n='1'>\u00e4</item></o:order>".getBytes(StandardCharsets.ISO_8859_1)));
        Message msg = xml.getMessage();
        // Messages built without the mass-data flag get identifiers beginning with MEM:.
        assertTrue(msg.getMessageID().startsWith("MEM:"));
        assertEquals("v", msg.getProperties().get("k"));
        Element root = msg.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
        assertEquals("urn:test", root.getNamespaceURI());
        assertEquals("\u00e4", root.getTextContent());
        // The root holds a comment and one item, yet only one child node remains, so the parsed
        // DOM keeps no comments.
        assertEquals(1, root.getChildNodes().getLength());
        // A message parsed into a DOM offers no stream representation; the call returns null.
        assertNull(msg.getContent(StreamRepresentation.class));
        // Looking up by identifier returns the same instance, not a copy.
        assertSame(msg, store.getMessageByReference(msg.getMessageID()));

        MessageConstructor constructor = store.getMessageBuilder(type, null, MessageConstructor.class, false);
        constructor.createElement(type, null);
        // The Integer 7 is written as the element text "7".
        constructor.addSimpleElement(new QName("urn:test", "item"), Integer.valueOf(7));
        constructor.closeElement();
        Message built = constructor.getMessage();
        Element builtRoot = built.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
        assertEquals("order", builtRoot.getLocalName());
        assertEquals("7", builtRoot.getFirstChild().getTextContent());
        // Every built message gets its own identifier, even for the same type.
        assertNotEquals(msg.getMessageID(), built.getMessageID());

        // The byte 0xff checks that the binary content comes back unchanged, with no character
        // decoding.
        byte[] data = { 0, 1, 2, (byte) 0xff };
        // The last argument true requests mass data, which gives identifiers beginning with MASS:.
        BinaryMessageBuilder binary = store.getMessageBuilder(type, null, BinaryMessageBuilder.class, true);
        binary.loadBinaryMessage("application/x-test", new ByteArrayInputStream(data));
        Message mass = binary.getMessage();
        assertTrue(mass.isMassData() && mass.isBinary() && mass.getMessageID().startsWith("MASS:"));
        StreamRepresentation stream = mass.getContent(StreamRepresentation.class);
        assertEquals("application/x-test", stream.getContentType());
        assertArrayEquals(data, StreamHelper.readContent(stream.getStream()));
        assertTrue(store.isMessageAvailable(mass.getMessageID()));
        // An unknown identifier yields false rather than an exception.
        assertFalse(store.isMessageAvailable("MEM:unknown"));
    }

    @Test
    public void refusesBadXmlAndTrailingText() throws Exception
    {
        // The same checks run for both the in-memory and the mass-data builder.
        for (boolean massData : new boolean[] { false, true })
        {
            MessageStreamBuilder xml = store.getMessageBuilder(new QName("x"), null, MessageStreamBuilder.class, massData);
            // Mismatched tags fail, and the builder stays usable for the following calls.
            assertThrows(TechnicalException.class, () -> xml.buildMessageContentFromXMLStream(new ByteArrayInputStream("<a><b></a>".getBytes())));
            assertThrows(TechnicalException.class, () -> xml.buildMessageContentFromXMLStream(new ByteArrayInputStream("<a/>tail".getBytes())));
            // With trailing text allowed, "<a/>tail" parses and the root element a is kept.
            xml.setIgnoreTrailingText(true);
            xml.buildMessageContentFromXMLStream(new ByteArrayInputStream("<a/>tail".getBytes()));
            assertEquals("a", xml.getMessage().getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTagName());
        }
    }

    @Test
    public void identityStrategiesAscend() throws Exception
    {
        IdentityService identity = ServiceRegistry.getServiceInstance(IdentityService.NAME, IdentityService.class);
        // Two consecutive sequence identifiers for key T differ by exactly 1; the hilo strategy is
        // held to the same rule.
        long first = identity.getStrategy(IdentityService.STRATEGY_SEQUENCE).getLongIdentifier("T");
        assertEquals(first + 1, identity.getStrategy(IdentityService.STRATEGY_SEQUENCE).getLongIdentifier("T"));
        long hilo = identity.getStrategy(IdentityService.STRATEGY_HILO).getLongIdentifier("T");
        assertEquals(hilo + 1, identity.getStrategy(IdentityService.STRATEGY_HILO).getLongIdentifier("T"));
        // The local-identifier strategy returns text that starts with the given prefix "TA_" and
        // differs on every call.
        String local = identity.getStrategy(IdentityService.STRATEGY_LOC_IDENT).getStringIdentifier("T", "TA_");
        assertTrue(local.startsWith("TA_"));
        assertNotEquals(local, identity.getStrategy(IdentityService.STRATEGY_LOC_IDENT).getStringIdentifier("T", "TA_"));
    }
}
