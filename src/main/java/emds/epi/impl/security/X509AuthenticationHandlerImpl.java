package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.TrustStoreService;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * The handler of client certificates of the security service: finds the credential of a scenario that holds a client
 * certificate, and tells whether a certificate is valid and trusted by the trust store.
 */
public class X509AuthenticationHandlerImpl implements X509AuthenticationHandler
{
    private static final Logger logger = Logger.getLogger("emds.runtime.security");

    private final SecurityService securityService;

    public X509AuthenticationHandlerImpl(SecurityService securityService)
    {
        this.securityService = securityService;
    }

    @Override
    public NamedReference<Credential> findIdentifierByCredential(String scenarioIdentifier, X509Certificate certificate)
        throws EpiBaseException
    {
        return securityService.findIdentifierByCredential(AuthenticationType.CLIENT_CERTIFICATE, scenarioIdentifier,
            certificate);
    }

    /**
     * Returns true if the certificate is an X.509 certificate valid now and trusted by the TrustStoreService.
     */
    @Override
    public boolean isTrusted(Certificate certificateChain)
    {
        if (!(certificateChain instanceof X509Certificate))
        {
            return false;
        }
        X509Certificate certificate = (X509Certificate) certificateChain;
        TrustStoreService trustStore = ServiceRegistry.getServiceInstance(TrustStoreService.NAME, TrustStoreService.class);
        if (trustStore == null)
        {
            logger.warning("No TrustStoreService: certificate " + certificate.getSubjectX500Principal() + " not trusted");
            return false;
        }
        try
        {
            certificate.checkValidity();
            trustStore.checkIsInTruststore(Collections.singletonList(certificate));
            return true;
        }
        catch (Exception e)
        {
            logger.info("certificate " + certificate.getSubjectX500Principal() + " not trusted: " + e.getMessage());
            return false;
        }
    }
}
