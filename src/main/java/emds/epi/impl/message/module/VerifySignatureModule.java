package emds.epi.impl.message.module;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Constants;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Allows the verifying of signatures on messages. Therefore this module is needed for transforming a message containing a signature to a message not containing a
 * signature anymore.
 * 
 * Depending on configuration a new message will be generated (if the signature has been valid) or not.
 * 
 * Therefore the only matter of interest is the document. How the document has been arrived is transparent for this module. This component searches all signatures
 * contained in the document.
 * 
 */
public class VerifySignatureModule
{
    static
    {
        Init.init();
    }
    
    /**
     * Verifies a specific signature.
     * 
     * @param signatureElement
     *            The element containing the signature, required for finding the key information
     * @return true if the signature value is valid and, for a signature carrying a certificate, the certificate is the one of a credential of a
     *         deployed scenario
     * @throws XMLSignatureException
     * @throws XMLSecurityException
     * @throws EpiBaseException
     */
    private static boolean verifySignature(Element signatureElement) throws XMLSignatureException, XMLSecurityException, EpiBaseException
    {
        XMLSignature signature = new XMLSignature(signatureElement, "");
        
        KeyInfo keyInfo = signature.getKeyInfo();
        if (keyInfo != null)
        {
            X509Certificate cert = keyInfo.getX509Certificate();
            if (cert != null)
            {
                // Only the certificate of a credential of a deployed scenario (client certificate or PKCS#12 key pair) is trusted
                SecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
                PersistenceService persistence = ServiceRegistry.getServiceInstance(PersistenceService.NAME, PersistenceService.class);
                for (ScenarioInfo scenario : persistence.getScenarios())
                {
                    if (security.findIdentifierByCredential(AuthenticationType.CLIENT_CERTIFICATE, scenario.getScenarioIdentifier(), cert) != null)
                    {
                        return signature.checkSignatureValue(cert);
                    }
                }
                return false;
            }
            else
            {
                PublicKey pk = signature.getKeyInfo().getPublicKey();
                // TODO Management of trusted public keys
                if (pk != null)
                {
                    return signature.checkSignatureValue(pk);
                }
            }
        }
        
        // No key info (either certificate or public key) therefore we can't verify the signature
        throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_verify_signature._no_suitable_key_info_found"), false);
    }
    
    public static Message checkSignature(Message message, boolean removeOnVerify) throws EpiBaseException
    {
        MessageStore msgStore = (MessageStore) ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        
        DOMRepresentation domRepresentation = message.getContent(DOMRepresentation.class);
        Document document = domRepresentation.getDocumentClone();
        
        // Build the result
        MessageDOMBuilder messageBuilder = null;
        
        try
        {
            NodeList signatureNodes = document.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
            // Process all signatures found
            
            for (int i = 0; i < signatureNodes.getLength(); i++)
            {
                if (signatureNodes.item(i) instanceof Element)
                {
                    Element signature = (Element) signatureNodes.item(i);
                    if (!VerifySignatureModule.verifySignature((Element) signatureNodes.item(i)))
                    {
                        throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_verify_signature"), false);
                    }
                    
                    if (removeOnVerify)
                    {
                        signature.getParentNode().removeChild(signature);
                        // The node list is live, so the next signature moved to the current index
                        i--;
                    }
                }
                
            }
            
            domRepresentation.close();
            
            if (!removeOnVerify)
            {
                // Nothing to change, so just return the original message
                return message;
            }
            
            // Build a result message from the updated document
            Map<String, String> props = new HashMap<String, String>();
            messageBuilder = msgStore.getMessageBuilder(message.getMessageType(), props, MessageDOMBuilder.class, false);
            
            messageBuilder.buildMessageContentFromDOMSource(document);
            
            return messageBuilder.getMessage();
        }
        catch (Exception e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_verify_signature"), e, true);
        }
        finally
        {
            ResourceHelper.close(messageBuilder);
        }
    }
    
}
