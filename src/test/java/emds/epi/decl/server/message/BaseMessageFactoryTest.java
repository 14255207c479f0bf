/*
 * Checks the id scheme of the message store's factories. Two ids from the MEM factory differ and
 * carry consecutive counters. A message built through the store takes a MEM id; importing it
 * through the MASS factory gives a new MASS id while type and properties carry over.
 */
package emds.epi.decl.server.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.serverstate.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * The message factories of the program's message store give each message a system wide id made
 * of the factory's namespace, the node id, a HILO number of the identity service and a counter; an
 * imported message gets a new id of the importing factory.
 */
class BaseMessageFactoryTest
{
    @Test
    void messageIdsAreUniqueAndImportsGetNewOnes() throws Exception
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        MessageFactory factory = store.getMessageFactoryForPrefix("MEM");

        String first = factory.getNewMessageIdentifier();
        String second = factory.getNewMessageIdentifier();
        // Pattern: MEM:node11, then at least 14 digits, a slash, and a 7-digit counter.
        assertTrue(first.matches("MEM:node11\\d{14,}/\\d{7}"), first);
        assertNotEquals(first, second);
        int counter = Integer.parseInt(first.substring(first.indexOf('/') + 1));
        // The counter after the slash wraps at 1000000, so 999999 is followed by 0; otherwise the
        // second counter is one above the first.
        assertEquals((counter + 1) % 1000000, Integer.parseInt(second.substring(second.indexOf('/') + 1)));

        QName type = new QName("urn:orders", "order");
        // The origin property set at build time must survive the import below.
        MessageStreamBuilder builder = store.getMessageBuilder(type, Map.of("origin", "ftp"), MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream("<order/>".getBytes(StandardCharsets.UTF_8)));
        Message original = builder.getMessage();
        assertTrue(original.getMessageID().startsWith("MEM:node11"), original.getMessageID());

        // The import builder takes its content from a fresh stream; the id comes from the MASS
        // factory, not from the original message.
        MessageStreamBuilder importer = store.getMessageFactoryForPrefix("MASS")
            .getBuilderForImport(original, MessageStreamBuilder.class, true, false);
        importer.buildMessageContentFromXMLStream(new ByteArrayInputStream("<order/>".getBytes(StandardCharsets.UTF_8)));
        Message imported = importer.getMessage();
        assertTrue(imported.getMessageID().startsWith("MASS:node11"), imported.getMessageID());
        assertEquals(type, imported.getMessageType());
        assertEquals("ftp", imported.getProperties().get("origin"));
    }
}
