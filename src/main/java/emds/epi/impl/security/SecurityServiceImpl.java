package emds.epi.impl.security;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.NotSupportedException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.decl.server.security.PrincipalReference;
import emds.epi.decl.server.security.PrincipalRemoteToken;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.security.UserInfo;
import emds.epi.decl.server.security.UserPrincipal;

import java.nio.charset.StandardCharsets;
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
 * their user identifier is ":<i>alias</i>". The credentials of the scenarios are not looked up by this service.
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
        return serverUser == null ? Collections.<String>emptyList() : new ArrayList<String>(serverUser.scenarios);
    }

    @Override
    public boolean checkAuthentication(NamedReference<Credential> credential, AuthenticationType type,
        X509Certificate[] certificates) throws EpiBaseException
    {
        throw new NotSupportedException("Certificate authentication is not supported by this security service");
    }

    @Override
    public NamedReference<Credential> findIdentifierByCredential(AuthenticationType type, String scenarioIdentifier,
        X509Certificate certificate) throws EpiBaseException
    {
        throw new NotSupportedException("Certificate authentication is not supported by this security service");
    }

    @Override
    public PrincipalReference findPrincialByName(String scenarioIdentifier, String name) throws EpiBaseException
    {
        throw new NotSupportedException("Scenario principals are not supported by this security service");
    }

    @Override
    public PrincipalReference findUserByName(String scenarioIdentifier, String name) throws EpiBaseException
    {
        throw new NotSupportedException("Scenario principals are not supported by this security service");
    }

    @Override
    public PrincipalReference findGroupByName(String scenarioIdentifier, String name) throws EpiBaseException
    {
        throw new NotSupportedException("Scenario principals are not supported by this security service");
    }

    @Override
    public Authentication getAuthenticationData(AuthenticationType type, NamedReference<Credential> credential)
        throws EpiBaseException
    {
        throw new NotSupportedException("Scenario credentials are not supported by this security service");
    }

    @Override
    public AuthenticatorHandler getAuthenticator(String authenticationType) throws EpiBaseException
    {
        throw new NotSupportedException("Authenticators are not supported by this security service");
    }

    @Override
    public List<Credential> getCredentials(String scenarioIdentifier) throws OrchestraSecurityException
    {
        throw new OrchestraSecurityException("Scenario credentials are not supported by this security service");
    }

    @Override
    public String getSecurityToken(UserPrincipal principal) throws EpiBaseException
    {
        throw new NotSupportedException("Security tokens are not supported by this security service");
    }

    @Override
    public Credential lookupCredential(NamedReference<Credential> credential) throws EpiBaseException
    {
        throw new NotSupportedException("Scenario credentials are not supported by this security service");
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
