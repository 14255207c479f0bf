package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PKCS12Authentication;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.security.SecGroup;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.PrincipalRemoteToken;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.security.UserPrincipal;
import emds.util.ssl.PKCS12Helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The security service "SecurityService" with the server users of the master data group {@value #GROUP_USERS}.
 * A user <i>alias</i> is given by the parameters <code>&lt;alias&gt;.password</code> (plain or TwoWayPassword
 * encrypted), <code>&lt;alias&gt;.name</code>, <code>&lt;alias&gt;.roles</code> (the permissions it holds, separated
 * by ',') and <code>&lt;alias&gt;.scenarios</code> (the scenario identifiers assigned to it, separated by ',').
 * Server users belong to the global configuration: their credential reference has the scenario identifier "",
 * their user identifier is ":<i>alias</i>". The credentials, users and groups of a scenario are the Credential and
 * SecGroup elements of the scenario the PersistenceService serves.
 */
public class SecurityServiceImpl implements SecurityService, Service
{
    private static final Logger logger = Logger.getLogger("emds.runtime.security");

    /** Master data group holding the server users. */
    public static final String GROUP_USERS = "users";

    /** Scenario identifier of the global configuration the server users belong to. */
    public static final String GLOBAL_SCENARIO = "";

    /** The server users by alias. */
    private final Map<String, ServerUser> users = new LinkedHashMap<String, ServerUser>();

    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        MasterdataService masterdata = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        if (masterdata == null || !masterdata.containsGroup(GROUP_USERS))
        {
            logger.info("No master data group " + GROUP_USERS + ": the server has no users");
            return;
        }
        Map<String, String> group = masterdata.getGroup(GROUP_USERS);
        for (String key : group.keySet())
        {
            if (!key.endsWith(".password"))
            {
                continue;
            }
            String alias = key.substring(0, key.length() - ".password".length());
            ServerUser user = new ServerUser(alias, group.get(alias + ".name"), split(group.get(alias + ".roles")),
                split(group.get(alias + ".scenarios")), group.get(key));
            users.put(alias, user);
        }
        logger.info("Server users: " + users.keySet());
    }

    @Override
    public void releaseService()
    {
        users.clear();
    }

    /**
     * Logs a server user on: checks the password and returns the principal to assign to the threads working
     * for the user.
     *
     * @param userId the alias or the user identifier (":alias") of the user
     * @param password the password in plain text
     * @return the principal of the user
     * @throws OrchestraSecurityException if the user is unknown or the password is wrong
     */
    public UserPrincipal authenticate(String userId, String password) throws OrchestraSecurityException
    {
        String alias = userId != null && userId.startsWith(GLOBAL_SCENARIO + ":")
            ? userId.substring(GLOBAL_SCENARIO.length() + 1) : userId;
        ServerUser user = alias == null ? null : users.get(alias);
        if (user == null || password == null || !user.checkPassword(password))
        {
            logger.warning("Logon refused for user " + userId);
            throw new OrchestraSecurityException("Logon refused for user " + userId + ": unknown user or wrong password");
        }
        return new ServerUserPrincipal(user);
    }

    @Override
    public Map<String, String> getUserNameMap() throws EpiBaseException
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (ServerUser user : users.values())
        {
            result.put(user.getReference().getUniqueName(), user.getUserName());
        }
        return result;
    }

    @Override
    public List<String> getScenarioIdsForUser(NamedReference<Credential> user) throws EpiBaseException
    {
        if (user == null || !GLOBAL_SCENARIO.equals(user.getScenarioID()))
        {
            return Collections.emptyList();
        }
        ServerUser serverUser = users.get(user.getAlias());
        List<String> scenarioIds = new ArrayList<String>();
        if (serverUser != null)
        {
            PersistenceService persistence = ServiceRegistry.getServiceInstance(PersistenceService.NAME,
                PersistenceService.class);
            for (String scenarioId : serverUser.scenarios)
            {
                if (persistence.isDeployed(scenarioId))
                {
                    scenarioIds.add(scenarioId);
                }
            }
        }
        return scenarioIds;
    }

    /**
     * Returns true if the certificate of the credential's authentication of the given type (a client certificate or
     * the certificate of a PKCS#12 key pair) is the chain's first certificate or signed its last one, and each
     * certificate of the chain is signed by the next one.
     */
    @Override
    public boolean checkAuthentication(NamedReference<Credential> credential, AuthenticationType type,
        X509Certificate[] certificates) throws EpiBaseException
    {
        X509Certificate stored = certificateOf(getAuthenticationData(type, credential));
        if (stored == null || certificates == null || certificates.length == 0)
        {
            return false;
        }
        try
        {
            for (int i = 1; i < certificates.length; i++)
            {
                certificates[i - 1].verify(certificates[i].getPublicKey());
            }
            if (!stored.equals(certificates[0]))
            {
                certificates[certificates.length - 1].verify(stored.getPublicKey());
            }
            return true;
        }
        catch (GeneralSecurityException e)
        {
            logger.info("Certificate " + certificates[0].getSubjectX500Principal() + " does not authenticate "
                + credential.getUniqueName());
            return false;
        }
    }

    /**
     * Returns the credential of the scenario whose authentication of the given type holds the certificate, or null.
     */
    @Override
    public NamedReference<Credential> findIdentifierByCredential(AuthenticationType type, String scenarioIdentifier,
        X509Certificate certificate) throws EpiBaseException
    {
        for (Credential credential : getCredentials(scenarioIdentifier))
        {
            X509Certificate stored = certificateOf(authenticationOf(credential, type));
            if (stored != null && stored.equals(certificate))
            {
                return credential.getNamedReference();
            }
        }
        return null;
    }

    /**
     * Finds a user (credential by name or alias) or else a group of the scenario; null if none.
     */
    @Override
    public PrincipalReference findPrincialByName(String scenarioIdentifier, String name) throws EpiBaseException
    {
        PrincipalReference user = findUserByName(scenarioIdentifier, name);
        return user != null ? user : findGroupByName(scenarioIdentifier, name);
    }

    @Override
    public PrincipalReference findUserByName(String scenarioIdentifier, String name) throws EpiBaseException
    {
        for (Credential credential : getCredentials(scenarioIdentifier))
        {
            if (name.equals(credential.getName()) || name.equals(credential.getAlternateID()))
            {
                return new ScenarioPrincipal(credential.getNamedReference(), credential.getName(), false);
            }
        }
        return null;
    }

    @Override
    public PrincipalReference findGroupByName(String scenarioIdentifier, String name) throws EpiBaseException
    {
        ProcessScenarioReader reader = getReader(scenarioIdentifier);
        if (reader == null)
        {
            throw new OrchestraSecurityException("Unknown scenario " + scenarioIdentifier);
        }
        for (Reference<SecGroup> ref : reader.getElements(SecGroup.class))
        {
            SecGroup group = reader.load(ref);
            if (group != null && (name.equals(group.getName()) || name.equals(group.getAlternateID())))
            {
                return new ScenarioPrincipal(group.getNamedReference(), group.getName(), true);
            }
        }
        return null;
    }

    /**
     * Returns the authentication of the given type of the credential, or null if the credential is unknown or has
     * none of that type.
     */
    @Override
    public Authentication getAuthenticationData(AuthenticationType type, NamedReference<Credential> credential)
        throws EpiBaseException
    {
        Credential found = lookupCredential(credential);
        return found == null ? null : authenticationOf(found, type);
    }

    /**
     * Returns the authentication of the given type of the credential. A stored scenario cannot hold an
     * X509Certificate (its elements are XStream documents of emds types), so a credential without a client
     * certificate but with a PKCS#12 key pair or trust store has the certificate of that store as client certificate.
     */
    private static Authentication authenticationOf(Credential credential, AuthenticationType type)
        throws EpiBaseException
    {
        Authentication authentication = credential.getAuthentication(type.getName());
        if (authentication == null && AuthenticationType.CLIENT_CERTIFICATE.getName().equals(type.getName()))
        {
            Authentication pkcs12 = credential.getAuthentication(AuthenticationType.PKCS12_KEYPAIR.getName());
            if (pkcs12 instanceof PKCS12Authentication)
            {
                CertificateAuthentication certificate = new CertificateAuthentication();
                certificate.setCertificate(PKCS12Helper.getCertitificate((PKCS12Authentication) pkcs12));
                authentication = certificate;
            }
        }
        return authentication;
    }

    /**
     * Returns the handler of client certificates ({@link X509AuthenticationHandler}); null for other types.
     */
    @Override
    public AuthenticatorHandler getAuthenticator(String authenticationType) throws EpiBaseException
    {
        if (AuthenticationType.CLIENT_CERTIFICATE.getName().equals(authenticationType))
        {
            return new X509AuthenticationHandlerImpl(this);
        }
        return null;
    }

    /**
     * Returns the credentials of the scenario the PersistenceService serves; for the global configuration ("") the
     * server users (with their passwords).
     */
    @Override
    public List<Credential> getCredentials(String scenarioIdentifier) throws OrchestraSecurityException
    {
        List<Credential> result = new ArrayList<Credential>();
        if (GLOBAL_SCENARIO.equals(scenarioIdentifier))
        {
            try
            {
                for (ServerUser user : users.values())
                {
                    result.add(user.toCredential());
                }
            }
            catch (EpiBaseException e)
            {
                throw new OrchestraSecurityException("Failed to read the server users", e);
            }
            return result;
        }
        try
        {
            ProcessScenarioReader reader = getReader(scenarioIdentifier);
            if (reader == null)
            {
                throw new OrchestraSecurityException("Unknown scenario " + scenarioIdentifier);
            }
            for (Reference<Credential> ref : reader.getElements(Credential.class))
            {
                Credential credential = reader.load(ref);
                if (credential != null)
                {
                    result.add(credential);
                }
            }
        }
        catch (OrchestraSecurityException e)
        {
            throw e;
        }
        catch (EpiBaseException e)
        {
            throw new OrchestraSecurityException("Failed to read the credentials of scenario " + scenarioIdentifier, e);
        }
        return result;
    }

    /**
     * Returns the remote token of the principal, serialized and Base64 encoded.
     */
    @Override
    public String getSecurityToken(UserPrincipal principal) throws EpiBaseException
    {
        if (principal == null)
        {
            throw new OrchestraSecurityException("No user logged on");
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(principal.getRemoteAuthToken());
            }
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        }
        catch (IOException e)
        {
            throw new TechnicalException("Failed to create the security token", e, false);
        }
    }

    /**
     * Returns the credential of the scenario the PersistenceService serves (a server user for the scenario ""), or
     * null if there is none with that alias.
     */
    @Override
    public Credential lookupCredential(NamedReference<Credential> credential) throws EpiBaseException
    {
        if (credential == null)
        {
            return null;
        }
        if (GLOBAL_SCENARIO.equals(credential.getScenarioID()))
        {
            ServerUser user = users.get(credential.getAlias());
            return user == null ? null : user.toCredential();
        }
        ProcessScenarioReader reader = getReader(credential.getScenarioID());
        if (reader == null || !reader.hasAlias(credential, Credential.class))
        {
            return null;
        }
        return reader.load(credential, Credential.class);
    }

    private static ProcessScenarioReader getReader(String scenarioIdentifier) throws EpiBaseException
    {
        PersistenceService persistence = ServiceRegistry.getServiceInstance(PersistenceService.NAME,
            PersistenceService.class);
        return persistence == null || scenarioIdentifier == null ? null
            : persistence.getProcessScenarioReader(scenarioIdentifier);
    }

    private static X509Certificate certificateOf(Authentication authentication) throws EpiBaseException
    {
        if (authentication instanceof CertificateAuthentication)
        {
            return ((CertificateAuthentication) authentication).getCertificate();
        }
        if (authentication instanceof PKCS12Authentication)
        {
            return PKCS12Helper.getCertitificate((PKCS12Authentication) authentication);
        }
        return null;
    }

    /**
     * A user or group of a scenario found by name.
     */
    public static class ScenarioPrincipal implements PrincipalReference, java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        private final NamedReference<?> reference;
        private final String name;
        private final boolean group;

        ScenarioPrincipal(NamedReference<?> reference, String name, boolean group)
        {
            this.reference = reference;
            this.name = name;
            this.group = group;
        }

        public NamedReference<?> getReference()
        {
            return reference;
        }

        public String getName()
        {
            return name;
        }

        public boolean isGroup()
        {
            return group;
        }

        @Override
        public String toString()
        {
            return (group ? "group " : "user ") + reference.getUniqueName();
        }
    }

    private static Set<String> split(String list)
    {
        Set<String> result = new LinkedHashSet<String>();
        if (list != null)
        {
            for (String item : list.split(","))
            {
                if (!item.trim().isEmpty())
                {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    /**
     * A server user: its alias, name, roles, assigned scenarios and password.
     */
    private static class ServerUser implements UserInfo
    {
        private static final long serialVersionUID = 1L;

        private final String alias;
        private final String name;
        private final Set<String> roles;
        private final Set<String> scenarios;
        private final transient String storedPassword;

        ServerUser(String alias, String name, Set<String> roles, Set<String> scenarios, String storedPassword)
        {
            this.alias = alias;
            this.name = name == null ? alias : name;
            this.roles = Collections.unmodifiableSet(roles);
            this.scenarios = scenarios;
            this.storedPassword = storedPassword;
        }

        boolean checkPassword(String password)
        {
            String expected = TwoWayPassword.createFromEncryptedData(storedPassword).getPassword();
            return expected != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8));
        }

        NamedReference<Credential> getReference()
        {
            return new NamedReference<Credential>(GLOBAL_SCENARIO, alias);
        }

        Credential toCredential() throws EpiBaseException
        {
            Credential credential = new Credential(GLOBAL_SCENARIO, 0, alias);
            credential.setName(name);
            PasswordAuthentication password = new PasswordAuthentication();
            password.setUserName(alias);
            password.setEncryptedPassword(TwoWayPassword.createFromData(storedPassword).getEncryptedPassword());
            credential.getAuthMethods().add(password);
            return credential;
        }

        public String getUserID()
        {
            return alias;
        }

        public String getUserName()
        {
            return name;
        }

        public Set<String> getAllowedRoles()
        {
            return roles;
        }

        public boolean hasRoles(String alternativeRoles)
        {
            for (String alternative : alternativeRoles.split("\\|"))
            {
                if (roles.contains(alternative.trim()))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The principal of a logged on server user.
     */
    private static class ServerUserPrincipal implements UserPrincipal, java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        private final ServerUser user;

        private volatile boolean loggedOff = false;

        ServerUserPrincipal(ServerUser user)
        {
            this.user = user;
        }

        public String getScenarioIdentifier()
        {
            return GLOBAL_SCENARIO;
        }

        public String getShortUserId()
        {
            return user.alias;
        }

        public String getUserReference()
        {
            return user.getReference().getUniqueName();
        }

        public String getUserName()
        {
            return user.name;
        }

        public void logoff(boolean wasLostReference)
        {
            loggedOff = true;
        }

        public NamedReference<Credential> getReference()
        {
            return user.getReference();
        }

        public PrincipalRemoteToken getRemoteAuthToken()
        {
            return new PrincipalRemoteToken(getUserReference(), user.alias, user.name, GLOBAL_SCENARIO, user.roles);
        }

        public UserInfo getUserInfo()
        {
            return user;
        }

        public boolean isInLogoffState()
        {
            return loggedOff;
        }

        public Set<NamedReference<Role>> getAllowedRoles()
        {
            Set<NamedReference<Role>> result = new HashSet<NamedReference<Role>>();
            for (String role : user.roles)
            {
                result.add(new NamedReference<Role>(GLOBAL_SCENARIO, role));
            }
            return result;
        }
    }
}
