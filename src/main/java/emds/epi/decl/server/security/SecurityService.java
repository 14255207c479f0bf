package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * The security service of the server: credentials, their authentication data, users and groups
 * of the scenarios.
 */
public interface SecurityService
{
    /**
     * Checks whether the given certificate chain authenticates the credential with the given
     * authentication type.
     */
    boolean checkAuthentication(NamedReference<Credential> credential, AuthenticationType type,
        X509Certificate[] certificates) throws EpiBaseException;

    /**
     * Finds the credential of the scenario that the certificate authenticates with the given type.
     */
    NamedReference<Credential> findIdentifierByCredential(AuthenticationType type, String scenarioIdentifier,
        X509Certificate certificate) throws EpiBaseException;

    /**
     * Finds a user or group of the scenario by its name.
     */
    PrincipalReference findPrincialByName(String scenarioIdentifier, String name) throws EpiBaseException;

    /**
     * Finds a user of the scenario by its name.
     */
    PrincipalReference findUserByName(String scenarioIdentifier, String name) throws EpiBaseException;

    /**
     * Finds a group of the scenario by its name.
     */
    PrincipalReference findGroupByName(String scenarioIdentifier, String name) throws EpiBaseException;

    /**
     * Returns the authentication data of the given type of the credential, or null.
     */
    Authentication getAuthenticationData(AuthenticationType type, NamedReference<Credential> credential)
        throws EpiBaseException;

    /**
     * Returns the handler of the authentication type with the given name, or null.
     */
    AuthenticatorHandler getAuthenticator(String authenticationType) throws EpiBaseException;

    /**
     * Returns the credentials of the scenario.
     */
    List<Credential> getCredentials(String scenarioIdentifier) throws OrchestraSecurityException;

    /**
     * Returns the identifiers of the deployed scenarios the user is assigned to.
     */
    List<String> getScenarioIdsForUser(NamedReference<Credential> user) throws EpiBaseException;

    /**
     * Returns a token that identifies the principal for a remote access (single sign-on).
     */
    String getSecurityToken(UserPrincipal principal) throws EpiBaseException;

    /**
     * Returns the user names by user identifier.
     */
    Map<String, String> getUserNameMap() throws EpiBaseException;

    /**
     * Returns the credential the reference points to, or null.
     */
    Credential lookupCredential(NamedReference<Credential> credential) throws EpiBaseException;
}
