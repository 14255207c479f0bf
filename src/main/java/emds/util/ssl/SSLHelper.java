package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Builds SSL contexts for outgoing connections: the client identity comes from the PKCS#12 key pair of a
 * credential, the server is checked by an {@link OrchestraX509TrustManager} with the configured checks.
 */
public class SSLHelper
{
    private static final Logger logger = Logger.getLogger("emds.runtime.security");

    /** the protocol used unless {@link #setProtocol(String)} names another one */
    private static final String DEFAULT_PROTOCOL = "TLS";

    private String protocol = DEFAULT_PROTOCOL;

    /**
     * Creates a helper for the default protocol TLS.
     */
    public SSLHelper()
    {
    }

    /**
     * Sets the protocol of the contexts built, e.g. "TLS" or "TLSv1.2".
     *
     * @param protocol the protocol name; <code>null</code> or empty means the default TLS
     */
    public void setProtocol(String protocol)
    {
        this.protocol = (protocol == null || protocol.length() == 0) ? DEFAULT_PROTOCOL : protocol;
    }

    /**
     * Builds an SSL context for a client connection.
     *
     * @param clientIdentity the credential whose PKCS#12 key pair authenticates this side, <code>null</code>
     *            for no client certificate
     * @param trustee the credential the server certificate must authenticate against, <code>null</code> to
     *            accept any server that passes the checks
     * @param certificateChecks the checks run on the server certificate chain, may be <code>null</code>
     * @param sendAcceptedIssuers true to announce the issuers of the trust store as accepted issuers
     * @return the initialised context
     * @throws EpiBaseException if the key pair of the client identity cannot be loaded
     * @throws GeneralSecurityException if the context cannot be built
     */
    public SSLContext createClientContext(NamedReference<Credential> clientIdentity, NamedReference<Credential> trustee,
        List<CertificateCheck> certificateChecks, boolean sendAcceptedIssuers)
        throws EpiBaseException, GeneralSecurityException
    {
        KeyManager[] keyManagers = null;
        if (clientIdentity != null)
        {
            keyManagers = createKeyManagers(clientIdentity);
        }

        OrchestraX509TrustManager trustManager = new OrchestraX509TrustManager(trustee, sendAcceptedIssuers);
        trustManager.setCertificateCheck(certificateChecks);

        SSLContext context = SSLContext.getInstance(protocol);
        context.init(keyManagers, new TrustManager[] { trustManager }, new SecureRandom());
        logger.fine("created " + protocol + " client context"
            + (clientIdentity != null ? " for identity " + clientIdentity.getUniqueName() : ""));
        return context;
    }

    /**
     * Creates the key managers holding the PKCS#12 key pair of the credential.
     */
    private KeyManager[] createKeyManagers(NamedReference<Credential> identity)
        throws EpiBaseException, GeneralSecurityException
    {
        PKCS12Authentication pkcs12 = PKCS12Helper.loadPKCS12Data(identity);
        KeyStore keyStore = PKCS12Helper.loadKeyStore(pkcs12);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, PKCS12Helper.getKeyPassword(pkcs12));
        return factory.getKeyManagers();
    }
}
