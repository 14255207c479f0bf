package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The security context of the current thread: the principal (user, or the server itself) on
 * whose behalf the thread works, and the permission checks against its roles.
 */
public class SecurityContext
{
    private static final Logger logger = Logger.getLogger("emds.runtime.security");

    private static final ThreadLocal<UserPrincipal> currentPrincipal = new ThreadLocal<UserPrincipal>();

    private static final UserPrincipal SERVER_PRINCIPAL = new ServerPrincipal();

    /**
     * Lets the current thread work on behalf of the server, which holds every permission.
     */
    public static void assignAndImpersonateServer()
    {
        currentPrincipal.set(SERVER_PRINCIPAL);
    }

    /**
     * Assigns the given principal to the current thread; null removes the assigned principal.
     */
    public static void assignUserPrincipal(UserPrincipal principal)
    {
        if (principal == null)
        {
            currentPrincipal.remove();
        }
        else
        {
            currentPrincipal.set(principal);
        }
    }

    /**
     * Assigns the principal described by a token of another node to the current thread.
     *
     * @throws OrchestraSecurityException if the token is not signed correctly
     */
    public static void assignUserPrincipal(PrincipalRemoteToken token) throws OrchestraSecurityException
    {
        if (token == null)
        {
            currentPrincipal.remove();
            return;
        }
        if (!token.isValid())
        {
            logger.warning("Rejected remote principal token of user " + token.getUserReference());
            throw new OrchestraSecurityException("Invalid remote principal token");
        }
        if (token.isServer())
        {
            currentPrincipal.set(SERVER_PRINCIPAL);
        }
        else
        {
            currentPrincipal.set(new RemotePrincipal(token));
        }
    }

    /**
     * Removes the principal from the current thread.
     */
    public static void freeSecurityContext()
    {
        currentPrincipal.remove();
    }

    /**
     * Returns the principal of the current thread, or null.
     */
    public static UserPrincipal getCurrentPrincipal()
    {
        return currentPrincipal.get();
    }

    /**
     * Returns the principal the server works as (see {@link #assignAndImpersonateServer()}).
     */
    public static UserPrincipal getServerImpersonationPrincipal()
    {
        return SERVER_PRINCIPAL;
    }

    /**
     * Returns true if the principal of the current thread holds the permission: the server holds
     * every permission, a user the permissions of its roles. Alternatives are separated by '|'.
     */
    public static boolean hasUserPermission(String permission)
    {
        UserPrincipal principal = currentPrincipal.get();
        if (principal == null || principal.isInLogoffState())
        {
            return false;
        }
        if (principal == SERVER_PRINCIPAL)
        {
            return true;
        }
        UserInfo info = principal.getUserInfo();
        if (info != null)
        {
            return info.hasRoles(permission);
        }
        Set<NamedReference<Role>> roles = principal.getAllowedRoles();
        if (roles == null)
        {
            return false;
        }
        for (String alternative : permission.split("\\|"))
        {
            for (NamedReference<Role> role : roles)
            {
                if (alternative.trim().equals(role.getAlias()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks that the principal of the current thread holds the permission.
     *
     * @throws OrchestraSecurityException if no principal is assigned or it lacks the permission
     */
    public static void checkUserPermission(String permission) throws OrchestraSecurityException
    {
        UserPrincipal principal = currentPrincipal.get();
        if (principal == null)
        {
            throw new OrchestraSecurityException("Permission " + permission + " denied: no user logged on");
        }
        if (!hasUserPermission(permission))
        {
            throw new OrchestraSecurityException("Permission " + permission + " denied for user "
                + principal.getUserName());
        }
    }

    /**
     * Returns true if the given credential is the one of the principal of the current thread.
     */
    public static boolean isCurrentUser(NamedReference<Credential> user)
    {
        UserPrincipal principal = currentPrincipal.get();
        if (principal == null || user == null)
        {
            return false;
        }
        return user.equals(principal.getReference());
    }

    /**
     * The principal of the server itself.
     */
    private static class ServerPrincipal implements UserPrincipal
    {
        public String getScenarioIdentifier()
        {
            return null;
        }

        public String getShortUserId()
        {
            return "SYSTEM";
        }

        public String getUserReference()
        {
            return "SYSTEM";
        }

        public String getUserName()
        {
            return "Server";
        }

        public void logoff(boolean wasLostReference)
        {
        }

        public NamedReference<Credential> getReference()
        {
            return null;
        }

        public PrincipalRemoteToken getRemoteAuthToken()
        {
            return PrincipalRemoteToken.createServerToken();
        }

        public UserInfo getUserInfo()
        {
            return null;
        }

        public boolean isInLogoffState()
        {
            return false;
        }

        public Set<NamedReference<Role>> getAllowedRoles()
        {
            return Collections.emptySet();
        }
    }

    /**
     * A user principal of another node, built from its remote token.
     */
    private static class RemotePrincipal implements UserPrincipal
    {
        private final PrincipalRemoteToken token;

        private boolean loggedOff = false;

        RemotePrincipal(PrincipalRemoteToken token)
        {
            this.token = token;
        }

        public String getScenarioIdentifier()
        {
            return token.getScenarioIdentifier();
        }

        public String getShortUserId()
        {
            return token.getShortUserId();
        }

        public String getUserReference()
        {
            return token.getUserReference();
        }

        public String getUserName()
        {
            return token.getUserName();
        }

        public void logoff(boolean wasLostReference)
        {
            loggedOff = true;
        }

        public NamedReference<Credential> getReference()
        {
            String reference = token.getUserReference();
            if (reference == null || reference.indexOf(':') < 0)
            {
                return null;
            }
            return ReferenceFactory.createNamedReferenceUniqueName(reference, Credential.class);
        }

        public PrincipalRemoteToken getRemoteAuthToken()
        {
            return token;
        }

        public UserInfo getUserInfo()
        {
            return new RemoteUserInfo(token);
        }

        public boolean isInLogoffState()
        {
            return loggedOff;
        }

        public Set<NamedReference<Role>> getAllowedRoles()
        {
            Set<NamedReference<Role>> result = new HashSet<NamedReference<Role>>();
            for (String role : token.getRoles())
            {
                result.add(new NamedReference<Role>(token.getScenarioIdentifier(), role));
            }
            return result;
        }
    }

    /**
     * The user information carried by a remote token.
     */
    private static class RemoteUserInfo implements UserInfo
    {
        private static final long serialVersionUID = 1L;

        private final PrincipalRemoteToken token;

        RemoteUserInfo(PrincipalRemoteToken token)
        {
            this.token = token;
        }

        public String getUserID()
        {
            return token.getShortUserId();
        }

        public String getUserName()
        {
            return token.getUserName();
        }

        public Set<String> getAllowedRoles()
        {
            return token.getRoles();
        }

        public boolean hasRoles(String alternativeRoles)
        {
            for (String alternative : alternativeRoles.split("\\|"))
            {
                if (token.getRoles().contains(alternative.trim()))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
