package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.security.cert.X509Certificate;

/**
 * Handler of one authentication type (for example client certificates) of the security service.
 */
public interface AuthenticatorHandler
{
    /**
     * Finds the credential of the given scenario that the certificate authenticates.
     *
     * @param scenarioIdentifier the scenario whose credentials are searched
     * @param certificate the certificate presented by the client
     * @return the credential reference, or null if no credential matches
     */
    NamedReference<Credential> findIdentifierByCredential(String scenarioIdentifier, X509Certificate certificate)
        throws EpiBaseException;
}
