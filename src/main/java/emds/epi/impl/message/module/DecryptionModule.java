/*
 * Decrypts every XML Encryption EncryptedData element in a message and returns a new message built
 * from the result. For each element, the X.509 certificate carried in the KeyInfo of its
 * EncryptedKey is passed to the SecurityService to find the matching PKCS12 credential of the
 * scenario. The key that PKCS12Helper derives from that credential becomes the key-encryption key
 * that unwraps the data key. The layout it reads is the one EncryptionModule writes.
 */
package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.PKCS12Helper;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.keys.KeyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DecryptionModule
{
   // XML Security for Java init
   static
   {
      // The XML Security library must be initialized before XMLCipher is used; this static block
      // does it once when the class loads.
      Init.init();
   }

   public static Message decryptMessagePart( Message message, String scenarioIdentifier ) throws EpiBaseException
   {

      MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance( "MessageStore", MessageStore.class );

      DOMRepresentation domRepresentation = message.getContent( DOMRepresentation.class );
      Document document = domRepresentation.getDocumentClone();

      SecurityService securityService = (SecurityService) ServiceRegistry.getServiceInstance( "SecurityService",
         SecurityService.class );

      MessageDOMBuilder messageBuilder = null;

      try
      {

         // Alle Encrypted-Data Elemente finden
         NodeList encryptedElements = document.getElementsByTagNameNS( "http://www.w3.org/2001/04/xmlenc#", "EncryptedData" );

         XMLCipher xmlCipher = XMLCipher.getInstance();

         // getElementsByTagNameNS returns a live list, and doFinal replaces each EncryptedData
         // with its plaintext. The list therefore shrinks on every pass, item 0 is the next
         // element still to decrypt, and the loop ends when none remain.
         while( encryptedElements.getLength() > 0 )
         {
            // Jedes einzeln entschlüsseln
            Element encryptedElement = (Element) encryptedElements.item( 0 );

            // The KeyInfo child of the EncryptedData is expected to hold the EncryptedKey, whose
            // own KeyInfo must carry the recipient certificate.
            Element elemKeyInfo = XMLHelper.getFirstChildElement( encryptedElement, new QName(
               "http://www.w3.org/2000/09/xmldsig#", "KeyInfo" ) );

            // Initializing with a null key leaves the data key to be recovered from the
            // EncryptedKey, using the key-encryption key set below.
            xmlCipher.init( XMLCipher.DECRYPT_MODE, null );

            EncryptedKey encKey = xmlCipher.loadEncryptedKey( elemKeyInfo );

            KeyInfo keyInfo = encKey.getKeyInfo();

            X509Certificate cert = keyInfo.getX509Certificate();

            // The certificate selects which stored PKCS12 credential of this scenario holds the
            // matching key.
            NamedReference<Credential> identifier = securityService.findIdentifierByCredential( AuthenticationType.PKCS12_KEYPAIR,
               scenarioIdentifier, cert );

            PKCS12Authentication pcks12Auth = PKCS12Helper.loadPKCS12Data( identifier );

            xmlCipher.setKEK( PKCS12Helper.getCertitificateKey( pcks12Auth ) );

            // doFinal unwraps the data key, decrypts the content and puts the plaintext in place
            // of encryptedElement in the document.
            xmlCipher.doFinal( document, encryptedElement );
         }

         Map<String, String> props = new HashMap<String, String>();
         messageBuilder = msgStore.getMessageBuilder( message.getMessageType(), props, MessageDOMBuilder.class, false );
         messageBuilder.buildMessageContentFromDOMSource( document );

         return messageBuilder.getMessage();

      }
      catch( Exception e )
      {
         // Any exception while decrypting or building the message is wrapped here with its cause.
         throw new TechnicalException( LocalizedStringRepository.get( "exception.failed_to_compress" ), e, true );
      }
      finally
      {
         ResourceHelper.close( messageBuilder );
      }
   }
}
