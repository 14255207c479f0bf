/*
 * Encrypts the content of elements picked by an XPath selector with a fresh AES-128 key, wraps
 * that key for the recipient with RSA v1.5, and builds a new message from the edited DOM. The
 * recipient certificate comes from the PKCS12 data stored for the scenario identifier and user ID.
 * It supplies the public key that wraps the data key and is also embedded in each EncryptedKey's
 * KeyInfo, so the receiver can find its credential. All selected elements in one call share the
 * same data key.
 */
package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.PKCS12Helper;

import java.security.Key;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.jaxen.BaseXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EncryptionModule
{
   // XML Security for Java init
   static
   {
      // The XML Security library must be initialized before XMLCipher is used; the static block
      // does it once when the class loads.
      Init.init();
   }

   /**
    * Creates the 128-bit AES data key for one call; its size matches the AES_128 cipher used for
    * the element content.
    */
   private static SecretKey GenerateDataEncryptionKey() throws Exception
   {
      // Data Encryption Key
      String jceAlgorithmName = "AES";

      KeyGenerator keyGenerator = KeyGenerator.getInstance( jceAlgorithmName );

      keyGenerator.init( 128 );

      return keyGenerator.generateKey();

   }

   public static Message encryptMessagePart( List<NamespaceDeclaration> namespaces, String selector, Message message,
                                             String scenarioIdentifier, String userID ) throws EpiBaseException
   {

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      DOMRepresentation domRepresentation = message.getContent( DOMRepresentation.class );
      Document document = domRepresentation.getDocumentClone();

      // Von hier nehmen wir das Zertifikat des Empfängers
      PKCS12Authentication pkcsAuth = PKCS12Helper.loadPKCS12Data( new NamedReference<>( scenarioIdentifier,
         userID ) );

      MessageDOMBuilder messageBuilder = null;

      try
      {
         // Selktor finden
         BaseXPath xpath = XPathHelper.initializeXPath( selector, namespaces );

         // Generieren des symetrischen Schlüssels für die Daten
         Key symmetricKey = GenerateDataEncryptionKey();

         // Jetzt kommt der Empfänger als Key-Encryption-Key dazu
         Key receiverKey = PKCS12Helper.getCertitificate( pkcsAuth ).getPublicKey();

         // Two ciphers are used: RSA v1.5 wraps the symmetric key, and AES-128 encrypts the
         // element content.
         XMLCipher keyCipher = XMLCipher.getInstance( XMLCipher.RSA_v1dot5 );

         XMLCipher xmlCipher;

         xmlCipher = XMLCipher.getInstance( XMLCipher.AES_128 );

         List<Node> nodeList = (List<Node>) xpath.selectNodes( document.getDocumentElement() );

         for( Node node : nodeList )
         {
            // The key cipher is re-initialized in wrap mode for every node, so each node gets its
            // own EncryptedKey wrapping the same symmetric key.
            keyCipher.init( XMLCipher.WRAP_MODE, receiverKey ); // Keys verschlüsseln (mit dem Key des Empfängers)

            EncryptedKey encryptedKey = keyCipher.encryptKey( document, symmetricKey );

            KeyInfo myKeyInfo = new KeyInfo( document );
            X509Data x509data = new X509Data( document );

            // Embedding the recipient certificate lets DecryptionModule read it back with
            // getX509Certificate and look up the matching credential.
            x509data.addCertificate( PKCS12Helper.getCertitificate( pkcsAuth ) );

            myKeyInfo.add( x509data );

            encryptedKey.setKeyInfo( myKeyInfo );

            // Mit symetrischem Schlüssel verschlüsseln
            xmlCipher.init( XMLCipher.ENCRYPT_MODE, symmetricKey );

            // Initializing in encrypt mode provides a fresh EncryptedData, whose KeyInfo is then
            // set to hold this node's EncryptedKey so that the key is written out with the
            // ciphertext.
            EncryptedData encryptedData = xmlCipher.getEncryptedData();

            KeyInfo keyInfo = new KeyInfo( document );

            keyInfo.add( encryptedKey );

            encryptedData.setKeyInfo( keyInfo );

            // Only element nodes are encrypted; the true flag encrypts the element's content and
            // keeps the element itself, with the EncryptedData placed inside it.
            if( node instanceof Element )
            {
               xmlCipher.doFinal( document, (Element) node, true );
            }
         }

         Map<String, String> props = new HashMap<String, String>();
         messageBuilder = msgStore.getMessageBuilder( message.getMessageType(), props, MessageDOMBuilder.class, false );
         messageBuilder.buildMessageContentFromDOMSource( document );

         return messageBuilder.getMessage();

      }
      catch( Exception e )
      {
         // Failures during selection, key wrapping, encryption or building are wrapped here;
         // loading the PKCS12 data happens before the try and is not covered by it.
         throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_encrypt" ), e, true );
      }
      finally
      {
         ResourceHelper.close( messageBuilder );
      }
   }
}
