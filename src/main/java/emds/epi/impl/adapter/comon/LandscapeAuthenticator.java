package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.ProxyServerData;
import emds.epi.decl.server.security.SecurityService;

import java.net.Authenticator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link Authenticator} that an adapter sets on its java.net connection: it answers the
 * authentication requests (HTTP basic/digest, proxies) with the user and password that the current
 * thread prepared from a landscape credential or proxy entry before it opened its connection. There is
 * one authenticator per login, since the JDK keeps the logins it has used per authenticator and sends
 * them again to the same server.
 */
public class LandscapeAuthenticator extends Authenticator
{
    private static final Logger logger = Logger.getLogger("emds.runtime");

    private static final ThreadLocal<Login> serverLogin = new ThreadLocal<Login>();

    private static final ThreadLocal<ProxyLogin> proxyLogin = new ThreadLocal<ProxyLogin>();

    private static final Map<List<Object>, LandscapeAuthenticator> authenticators =
        new ConcurrentHashMap<List<Object>, LandscapeAuthenticator>();

    private final Login login;

    private final ProxyLogin proxy;

    private LandscapeAuthenticator(Login login, ProxyLogin proxy)
    {
        this.login = login;
        this.proxy = proxy;
    }

    /**
     * Prepares the user and password of the credential for the server authentication of the
     * connections the current thread opens.
     */
    public static void prepareAutentication(Credential credential)
    {
        PasswordAuthentication password = findPasswordAuthentication(credential);
        if (password == null)
        {
            serverLogin.remove();
            return;
        }
        serverLogin.set(new Login(password.getUserName(), password.getPassword()));
    }

    /**
     * Prepares the user and password of the proxy entry for the proxy authentication of the
     * connections the current thread opens.
     */
    public static void prepareProxyAutentication(ProxyServerData proxyData)
    {
        if (proxyData == null || proxyData.getUser() == null)
        {
            proxyLogin.remove();
            return;
        }
        proxyLogin.set(new ProxyLogin(proxyData.getHost(), proxyData.getPort(), proxyData.getUser(),
            proxyData.getPassword()));
    }

    /**
     * The authenticator for the logins that the current thread prepared, to be set on its connection.
     */
    public static Authenticator getAuthenticator()
    {
        Login login = serverLogin.get();
        ProxyLogin proxy = proxyLogin.get();
        List<Object> key = Arrays.asList(login == null ? null : login.user, login == null ? null : login.password,
            proxy == null ? null : proxy.host, proxy == null ? null : proxy.port, proxy == null ? null : proxy.user,
            proxy == null ? null : proxy.password);
        return authenticators.computeIfAbsent(key, k -> new LandscapeAuthenticator(login, proxy));
    }

    /**
     * Forgets the logins that the current thread prepared, once its connection is done.
     */
    public static void clearAuthentication()
    {
        serverLogin.remove();
        proxyLogin.remove();
    }

    private static PasswordAuthentication findPasswordAuthentication(Credential credential)
    {
        if (credential == null)
        {
            return null;
        }
        Authentication authentication = credential.getAuthMethods() == null ? null
            : credential.getAuthentication(AuthenticationType.PASSWORD.getName());
        if (authentication == null)
        {
            SecurityService security = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
            if (security != null)
            {
                try
                {
                    authentication = security.getAuthenticationData(AuthenticationType.PASSWORD,
                        credential.getNamedReference());
                }
                catch (EpiBaseException e)
                {
                    logger.log(Level.WARNING, "Failed to read the password of credential " + credential, e);
                }
            }
        }
        return authentication instanceof PasswordAuthentication ? (PasswordAuthentication)authentication : null;
    }

    @Override
    protected java.net.PasswordAuthentication getPasswordAuthentication()
    {
        if (getRequestorType() == RequestorType.PROXY)
        {
            if (proxy == null || !proxy.matches(getRequestingHost(), getRequestingPort()))
            {
                return null;
            }
            return proxy.toPasswordAuthentication();
        }
        return login == null ? null : login.toPasswordAuthentication();
    }

    /**
     * User and password prepared for the current thread.
     */
    private static class Login
    {
        final String user;

        final String password;

        Login(String user, String password)
        {
            this.user = user;
            this.password = password;
        }

        java.net.PasswordAuthentication toPasswordAuthentication()
        {
            if (user == null)
            {
                return null;
            }
            return new java.net.PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
        }
    }

    /**
     * User and password of a proxy, given only to that proxy.
     */
    private static class ProxyLogin extends Login
    {
        private final String host;

        private final int port;

        ProxyLogin(String host, int port, String user, String password)
        {
            super(user, password);
            this.host = host;
            this.port = port;
        }

        boolean matches(String requestingHost, int requestingPort)
        {
            return host != null && host.equalsIgnoreCase(requestingHost) && (port <= 0 || port == requestingPort);
        }
    }
}
