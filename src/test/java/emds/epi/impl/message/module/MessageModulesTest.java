/*
 * Tests the message modules on messages of the MessageStore. Each test builds its input from XML
 * text through the message helper, runs a static module method with XPaths resolved through the
 * single prefix t, and reads results back through the DOM representation. The server is started
 * and its identity taken once for the class, and the licensed runtime is stopped after all tests.
 * Signature checks use documents the test signs itself with new RSA keys or a credential store
 * from TestCredentials; encryption and signing use the credentials of a deployed scenario whose id
 * TestCredentials.scenario returns.
 */
package emds.epi.impl.message.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.MessageStreamBuilder;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.impl.security.TestCredentials;
import emds.epi.impl.serverstate.LicensedRuntime;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.Base64;
import emds.epi.impl.util.XMLHelper;
import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The message modules Base64 compression, split, signature verification (documents the test signs
 * with a key pair it makes), encryption and signing with a deployed scenario credential and the eXTra plug-in
 * transport, on messages of the program's MessageStore.
 */
public class MessageModulesTest
{
    /**
     * Binds the prefix t to urn:t for every XPath the tests pass to the modules.
     */
    static final List<NamespaceDeclaration> NS = Collections.singletonList(new NamespaceDeclaration("t", "urn:t"));

    /**
     * Base64 text of a repetitive 17-byte string, so compression changes it noticeably; several
     * tests use it as payload.
     */
    static final String DATA = Base64.encodeBytes("hello hello hello".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void boot()
    {
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
    }

    @AfterAll
    static void stop() throws Exception
    {
        LicensedRuntime.stop();
    }

    static Message message(String xml) throws Exception
    {
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        // Every message gets the type {urn:t}r and no properties.
        MessageStreamBuilder builder = store.getMessageBuilder(new QName("urn:t", "r"), null, MessageStreamBuilder.class, false);
        builder.buildMessageContentFromXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return builder.getMessage();
    }

    static String text(Message message, String localName) throws Exception
    {
        Element root = message.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
        // Returns the text of the root's first child with that local name, so tests compare single
        // values without XPath.
        return XMLHelper.getTextContent(XMLHelper.getFirstChildElement(root, localName));
    }

    @Test
    public void base64CompressAndExtract() throws Exception
    {
        Message plain = message("<t:r xmlns:t='urn:t'><t:d>" + DATA + "</t:d></t:r>");
        for (String mode : new String[] { "GZIP", "ZIP" })
        {
            // Both modes must change the Base64 text and restore it exactly on extraction.
            Message packed = Base64CompressionModul.compressMessagePart(plain, NS, "/t:r/t:d", mode);
            assertNotEquals(DATA, text(packed, "d"));
            Message unpacked = Base64CompressionModul.extractMessagePart(packed, NS, "/t:r/t:d", mode);
            assertEquals(DATA, text(unpacked, "d"));
        }
        // Decodes the Base64 text at the XPath into a binary message whose stream holds the
        // original bytes.
        Message binary = Base64CompressionModul.getMessageFromPayload(plain, NS, "/t:r/t:d");
        assertArrayEquals("hello hello hello".getBytes(StandardCharsets.UTF_8),
            StreamHelper.readContent(binary.getContent(StreamRepresentation.class).getStream()));
        // An XPath that does not parse is reported as TechnicalException.
        assertThrows(TechnicalException.class, () -> Base64CompressionModul.compressMessagePart(plain, NS, "/t:r[", "GZIP"));
    }

    @Test
    public void splitIntoMessageList() throws Exception
    {
        Message message = message("<t:r xmlns:t='urn:t'><t:i>1</t:i><t:i>2</t:i><t:o/></t:r>");
        // Each of the two t:i elements becomes its own message typed by the element's QName; t:o
        // does not match.
        MessageList list = MessageSplitter.splitMessage(message, "/t:r/t:i", NS);
        assertEquals(2, list.size());
        assertEquals(new QName("urn:t", "i"), list.get(1).getMessageType());
        assertEquals("2", list.get(1).getContent(DOMRepresentation.class).getDocument().getDocumentElement().getTextContent());
        // An XPath that matches nothing gives an empty list, not an error.
        assertEquals(0, MessageSplitter.splitMessage(message, "/t:r/t:x", NS).size());
        assertThrows(TechnicalException.class, () -> MessageSplitter.splitMessage(message, "/t:r/[", NS));
    }

    /** Signs a document enveloped with a new RSA key, giving the public key of another pair if asked. */
    static Message signed(String xml, boolean wrongKey) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // A clone is signed, so the stored message's own document stays unsigned.
        Document document = message(xml).getContent(DOMRepresentation.class).getDocumentClone();
        // The empty URI references the whole document.
        XMLSignature signature = new XMLSignature(document, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
        // The signature element must be in the document before signing; the enveloped transform
        // below leaves it out of the digest.
        document.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(document);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        // With wrongKey the key info carries the public key of a second pair, which cannot verify
        // a signature made with the first pair's private key.
        signature.addKeyInfo(wrongKey ? generator.generateKeyPair().getPublic() : pair.getPublic());
        signature.sign(pair.getPrivate());
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        MessageDOMBuilder builder = store.getMessageBuilder(new QName("urn:t", "r"), null, MessageDOMBuilder.class, false);
        // The signed document is wrapped as a new message of the same type.
        builder.buildMessageContentFromDOMSource(document);
        return builder.getMessage();
    }

    @Test
    public void verifySignature() throws Exception
    {
        // Initializes the XML security library before signatures are built or checked.
        Init.init();
        String xml = "<t:r xmlns:t='urn:t'><t:a>1</t:a></t:r>";
        Message good = signed(xml, false);
        // Without stripping, a valid signature returns the same message object.
        assertSame(good, VerifySignatureModule.checkSignature(good, false));
        // With stripping, a new message without Signature elements comes back.
        Message stripped = VerifySignatureModule.checkSignature(good, true);
        assertEquals(0, stripped.getContent(DOMRepresentation.class).getDocument()
            .getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE).getLength());

        Document tampered = good.getContent(DOMRepresentation.class).getDocumentClone();
        // Changing the signed value from 1 to 2 after signing breaks the digest, so the check must
        // fail.
        tampered.getElementsByTagNameNS("urn:t", "a").item(0).setTextContent("2");
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        MessageDOMBuilder builder = store.getMessageBuilder(new QName("urn:t", "r"), null, MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(tampered);
        Message changed = builder.getMessage();
        assertThrows(TechnicalException.class, () -> VerifySignatureModule.checkSignature(changed, false));
        Message wrongKey = signed(xml, true);
        assertThrows(TechnicalException.class, () -> VerifySignatureModule.checkSignature(wrongKey, false));
    }

    @Test
    public void verifySignatureRefusesCertificateOfNoCredential() throws Exception
    {
        Init.init();
        // Deploys the scenario credentials a certificate would have to belong to.
        TestCredentials.scenario();
        KeyStore rogue = TestCredentials.store("rogue");
        Document document = message("<t:r xmlns:t='urn:t'><t:a>1</t:a></t:r>").getContent(DOMRepresentation.class).getDocumentClone();
        XMLSignature signature = new XMLSignature(document, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
        document.getDocumentElement().appendChild(signature.getElement());
        Transforms transforms = new Transforms(document);
        transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
        signature.addDocument("", transforms, MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
        // The rogue certificate and its own private key make a signature valid in itself; the test
        // expects refusal because the certificate belongs to no deployed credential.
        signature.addKeyInfo((X509Certificate) rogue.getCertificate("rogue"));
        signature.sign(rogue.getKey("rogue", TestCredentials.PASS.toCharArray()));
        MessageStore store = ServiceRegistry.getServiceInstance(MessageStore.NAME, MessageStore.class);
        MessageDOMBuilder builder = store.getMessageBuilder(new QName("urn:t", "r"), null, MessageDOMBuilder.class, false);
        builder.buildMessageContentFromDOMSource(document);
        Message selfSigned = builder.getMessage();
        assertThrows(TechnicalException.class, () -> VerifySignatureModule.checkSignature(selfSigned, false));
    }

    @Test
    public void encryptAndSignWithScenarioCredential() throws Exception
    {
        String sid = TestCredentials.scenario();
        Message plain = message("<t:r xmlns:t='urn:t'><t:a>secret</t:a><t:b>open</t:b></t:r>");
        // Only the element at /t:r/t:a is encrypted for credential client; t:b stays readable.
        Message encrypted = EncryptionModule.encryptMessagePart(NS, "/t:r/t:a", plain, sid, "client");
        assertNotEquals("secret", text(encrypted, "a"));
        assertEquals("open", text(encrypted, "b"));
        // Decryption is given only the scenario id and must find the key from it.
        assertEquals("secret", text(DecryptionModule.decryptMessagePart(encrypted, sid), "a"));

        // Signs the message with credential client, naming the signature element {urn:t}sig; the
        // verification module must accept it and return the same message.
        Message signed = SignatureModule.signMessage(NS, null, plain, sid, "client", new QName("urn:t", "sig"));
        assertSame(signed, VerifySignatureModule.checkSignature(signed, false));

        // the scenario holds only the certificate of credential "ca", not its private key
        Message forCa = EncryptionModule.encryptMessagePart(NS, "/t:r/t:a", plain, sid, "ca");
        assertThrows(TechnicalException.class, () -> DecryptionModule.decryptMessagePart(forCa, sid));
    }

    @Test
    public void pluginTransportCompressesAndRestores() throws Exception
    {
        // The template leaves a %s where the algorithm id goes, filled in per run.
        String transport = "<t:r xmlns:t='urn:t' xmlns:c='" + ExtraPluginModul.TRANSPORT_NS + "' xmlns:p='" + ExtraPluginModul.PLUGINS_NS + "'>"
            + "<TransportPlugins><p:DataTransforms><p:Compression><p:Algorithm id='%s'/></p:Compression></p:DataTransforms></TransportPlugins>"
            + "<TransportBody><c:Data><c:Base64CharSequence>" + DATA + "</c:Base64CharSequence></c:Data></TransportBody></t:r>";
        for (String algorithm : new String[] { "GZIP", "ZIP" })
        {
            // The algorithm id is a fixed prefix followed by GZIP or ZIP.
            Message plain = message(String.format(transport, "http://www.extra-standard.de/transforms/compression/" + algorithm));
            Message packed = ExtraPluginModul.transformMessageWithPlugins(plain);
            Element compression = (Element) packed.getContent(DOMRepresentation.class).getDocument()
                .getElementsByTagNameNS(ExtraPluginModul.PLUGINS_NS, "OutputData").item(0);
            // 17 is the byte length of hello hello hello, so a different size in OutputData shows
            // the data was compressed.
            assertNotEquals("17", compression.getAttribute("bytes"));
            // Restoring from the plug-in description must give back the original Base64 text.
            Message restored = ExtraPluginModul.createOriginalMessageFromPlugins(packed);
            assertEquals(DATA, restored.getContent(DOMRepresentation.class).getDocument()
                .getElementsByTagNameNS(ExtraPluginModul.TRANSPORT_NS, "Base64CharSequence").item(0).getTextContent());
        }
        String twice = "<p:Compression><p:Algorithm id='http://www.extra-standard.de/transforms/compression/GZIP'/></p:Compression>";
        // Two compression steps replace the single one, so the data is compressed twice and must
        // be restored through both.
        Message packedTwice = ExtraPluginModul.transformMessageWithPlugins(message(transport.replace("<p:Compression><p:Algorithm id='%s'/></p:Compression>", twice + twice)));
        assertEquals(DATA, ExtraPluginModul.createOriginalMessageFromPlugins(packedTwice).getContent(DOMRepresentation.class).getDocument()
            .getElementsByTagNameNS(ExtraPluginModul.TRANSPORT_NS, "Base64CharSequence").item(0).getTextContent());
        // The replace turns both tags of the compression element into an encryption element with
        // the algorithm id x, which the transform refuses with TechnicalException.
        Message encrypted = message(String.format(transport, "x").replace("p:Compression", "p:Encryption"));
        assertThrows(TechnicalException.class, () -> ExtraPluginModul.transformMessageWithPlugins(encrypted));
    }
}
