/*
 * Starts the program's web application in an embedded Jetty on a free localhost port, once for the
 * whole class, and calls its SOAP services through proxies from WSServiceAnalyzer.createProxy. The
 * test JVM's class path, minus test classes and Jetty, is handed to the web application so it
 * loads the program in a loader of its own. One test reads server state and settings as admin. The
 * other checks a wrong password, a user mismatch between the emdsAuth header and the logon, and a
 * missing permission; each surfaces as a TechnicalException whose cause carries the server's text.
 */
package emds.webservice.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsAdminService;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.UserPrincipal;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.ServerInfo;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WSProxy calls the services of the running web application (Jetty on localhost, the program's own
 * configuration, in a class loader of its own as in a container) through the SOAP servlet.
 */
public class WSProxyTest
{
    /**
     * Shared by both tests; started in startWebApplication and stopped after all tests.
     */
    private static Server server;

    /**
     * The service URL with only %SERVICE% still to fill in.
     */
    private static String urlPattern;

    @BeforeAll
    public static void startWebApplication() throws Exception
    {
        List<String> classpath = new ArrayList<String>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            // Test classes and Jetty entries stay out, so the web application loads neither the
            // test classes nor a second copy of Jetty.
            if (!entry.contains("test-classes") && !entry.contains("org/eclipse/jetty"))
            {
                classpath.add(entry);
            }
        }
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/orchestra");
        webApp.setExtraClasspath(String.join(";", classpath));
        // A failure while the application starts makes server.start throw instead of leaving the
        // context unavailable.
        webApp.setThrowUnavailableOnStartupException(true);
        server = new Server();
        // No port is set, so the connector binds a free port; getLocalPort returns it once the
        // server has started.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        server.setHandler(webApp);
        server.start();
        urlPattern = "%PROTOCOL%://%HOST%:%PORT%/orchestra/services/%SERVICE%".replace("%PROTOCOL%", "http")
                .replace("%HOST%", "localhost").replace("%PORT%", "" + connector.getLocalPort());
    }

    @AfterAll
    public static void stopWebApplication() throws Exception
    {
        server.stop();
    }

    private static ServerLifecycle lifecycle(String user, String password) throws Exception
    {
        // Each call builds a new proxy with the given basic-authentication user and password.
        return WSServiceAnalyzer.createProxy(new URL(urlPattern.replace("%SERVICE%", ServerLifecycle.NAME)),
                ServerLifecycle.class, user, password);
    }

    @Test
    public void proxyReturnsTheServersState() throws Exception
    {
        ServerLifecycle lifecycle = lifecycle("admin", "admin");
        // the licence is refused, so the runtime stays stopped
        assertEquals(ServerLifecycle.STOPPED, lifecycle.getServerState(null));
        ServerInfo info = lifecycle.getServerInfo();
        // The server and the test share the JVM, so the reported Java version is the test's own.
        assertEquals(System.getProperty("java.version"), info.getJavaVersion());
        assertTrue(info.getJvmMaxMemory() > 0);
        assertNotNull(info.getStartTime());
        assertEquals(0, lifecycle.getNodeInfo(null).getRuntimeState());

        // a remote admin gets all environment settings
        EnvironmentSettingsAdminService settings = WSServiceAnalyzer.createProxy(new URL(urlPattern.replace("%SERVICE%",
                "EnvironmentSettingsAdminService")), EnvironmentSettingsAdminService.class, "admin", "admin");
        // The admin sees a group named runtime among all the settings.
        assertTrue(settings.getAllEnvironmentSettings().getGroups().stream().anyMatch(g -> g.getName().equals("runtime")));
    }

    @Test
    public void wrongCallerIsRefusedAndServerExceptionsComeBack() throws Exception
    {
        // another test may have installed the program's LandscapeAuthenticator as the JVM's default: it would answer a 401
        java.net.Authenticator installed = java.net.Authenticator.getDefault();
        // Cleared so that requests carry only the credentials given to the proxy.
        java.net.Authenticator.setDefault(null);
        try
        {
            refusedCalls();
        }
        finally
        {
            // Restored even on failure so later tests keep the authenticator they set.
            java.net.Authenticator.setDefault(installed);
        }
    }

    private void refusedCalls() throws Exception
    {
        // A wrong password fails at logon, and the cause message carries the server's refusal.
        TechnicalException refused = assertThrows(TechnicalException.class, () -> lifecycle("admin", "wrong").getServerInfo());
        assertTrue(refused.getCause().getMessage().contains("Logon refused for user admin"), refused.getCause().getMessage());

        // the emdsAuth header names the calling user: it must be the user of the basic authentication
        SecurityContext.assignUserPrincipal((UserPrincipal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { UserPrincipal.class }, (proxy, method, args) -> method.getName().equals("getUserReference")
                        ? ":monitor" : method.getReturnType() == String.class ? "" : null));
        try
        {
            // Basic authentication logs on as admin while the principal names monitor, so the call
            // is refused.
            refused = assertThrows(TechnicalException.class, () -> lifecycle("admin", "admin").getServerInfo());
            assertTrue(refused.getCause().getMessage().contains("not the authenticated user :admin"), refused.getCause().getMessage());
        }
        finally
        {
            // Freed even on failure so the next call runs without this principal.
            SecurityContext.freeSecurityContext();
        }

        // runs as the user: monitor lacks the permission, the OrchestraSecurityException comes back
        TechnicalException denied = assertThrows(TechnicalException.class, () -> lifecycle("monitor", "monitor").startServer(null));
        String fault = denied.getCause().getMessage();
        assertTrue(fault.contains("OrchestraSecurityException: Permission Runtime.Start denied for user Monitor"), fault);
    }
}
