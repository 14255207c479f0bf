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
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.ssl.PKCS12Helper;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Allows the signing of messages.
 * 
 * Therefore the only matter of interest is the document and the element receiving the signature. How the document has been arrived is transparent for this module. The
 * signature is placed in the given signatures element and the whole message (URI empty) will be signed.
 * 
 */
public class SignatureModule
{
    static
    {
        // The XML security library must be initialised before any XMLSignature or Transforms is
        // built. This static block runs once per class load.
        Init.init();
    }
    
    /**
     * Signs a message.
     * 
     * @param namespaces
     *            List of namespaces used for the xpath expression
     * @param selector
     *            Xpath expression for selecting the elements for signing. If this is null or empty the whole document is signed.
     * @param message
     *            Message for signing
     * @param scenarioIdentifier
     *            Name of scenario, needed if the authentication includes variables
     * @param userID
     *            ID of the authentication object inside an scenario
     * @param signaturesElement
     *            Name of the element below the document element that receives the signature; created if missing
     * @return Newly created signed version of the message
     * @throws EpiBaseException
     */
    public static Message signMessage(List<NamespaceDeclaration> namespaces, String selector, Message message, String scenarioIdentifier, String userID,
            QName signaturesElement) throws EpiBaseException
    {
        MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        
        DOMRepresentation domRepresentation = message.getContent(DOMRepresentation.class);
        // The signature is added to a clone, so the input message stays unchanged and a new
        // message is returned.
        Document document = domRepresentation.getDocumentClone();
        
        // The key material is loaded outside the try, so its failures are not wrapped into the
        // signing exception.
        PKCS12Authentication pkcsAuth = PKCS12Helper.loadPKCS12Data(new NamedReference<>(scenarioIdentifier, userID));
        
        // Build the result
        MessageDOMBuilder messageBuilder = null;
        
        try
        {
            XMLSignature sig = new XMLSignature(document, "", XMLSignature.ALGO_ID_SIGNATURE_RSA);
            
            // For complete message use "" as uri
            Transforms transforms = new Transforms(document);
            // A null or empty selector uses the enveloped-signature transform. A selector uses an
            // XPath filter instead, which gets no enveloped transform, so the selector itself must
            // leave out the Signature element.
            if (selector != null && selector.length() > 0)
            {
                XPathContainer xpath = new XPathContainer(document);
                
                // The namespaces list must not be null when a selector is given. Its prefixes are
                // written into the transform, so a verifier can evaluate the same expression.
                for (NamespaceDeclaration decl : namespaces)
                {
                    xpath.setXPathNamespaceContext(decl.getPrefix(), decl.getNamespaceURI());
                }
                
                xpath.setXPath(selector);
                
                transforms.addTransform(Transforms.TRANSFORM_XPATH, xpath.getElementPlusReturns());
            }
            else
            {
                transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            }
            // Canonicalisation is applied last, and because it keeps comments, comments are
            // covered by the digest.
            transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);
            
            // Reference URI "" means the whole containing document.
            sig.addDocument("", transforms, Constants.ALGO_ID_DIGEST_SHA1);
            
            // Look for the location to place the signature
            Element element = XMLHelper.getFirstChildElement(document.getDocumentElement(), signaturesElement);
            
            // A missing signatures element is created as the last child of the document element.
            if (element == null)
            {
                // Not present, append it to the document element
                element = document.createElementNS(signaturesElement.getNamespaceURI(), signaturesElement.getLocalPart());
                document.getDocumentElement().appendChild(element);
            }
            
            // Always add a certificate and a public key with the signature
            X509Certificate cert = PKCS12Helper.getCertitificate(pkcsAuth);
            // Both the certificate and the bare public key are written, so a verifier can use
            // either of them.
            sig.addKeyInfo(cert);
            sig.addKeyInfo(cert.getPublicKey());
            
            // The signature must sit in the document before normalisation and signing, because the
            // signing runs on the document in its final place.
            element.appendChild(sig.getElement());
            
            /*
             * Since the signature uses it's children (actually the signed info) the following steps have to be made: 1. Add all for signing relevant elements 2. Normalize
             * the document (this ensures all xmlns declarations are in place) 3. Add the signature (we need some for now - not precise values) (takes care on the
             * relevant children) 4. Sign by invoking the sign() method. (insert correct signature value)
             */
            
            // Normalize
            document.normalizeDocument();
            
            // Finally perform the signing
            sig.sign(PKCS12Helper.getCertitificateKey(pkcsAuth));
            
            // Build a result message from the updated document
            Map<String, String> props = new HashMap<String, String>();
            // The signed message keeps the message type of the input.
            messageBuilder = msgStore.getMessageBuilder(message.getMessageType(), props, MessageDOMBuilder.class, false);
            
            messageBuilder.buildMessageContentFromDOMSource(document);
            
            return messageBuilder.getMessage();
            
        }
        catch (Exception e)
        {
            // Every failure, including EpiBaseException, is wrapped into a TechnicalException.
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_sign_message"), e, true);
        }
        finally
        {
            ResourceHelper.close(messageBuilder);
        }
        
    }
    
}
