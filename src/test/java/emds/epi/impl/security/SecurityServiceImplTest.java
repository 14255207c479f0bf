/*
 * Checks the security service's configured server users: authentication of user reference and
 * password, and the permission check that ServerLifecycle.startServer makes against the user
 * assigned to the thread's security context. After each test the context is freed, so an assigned
 * user does not carry over to later tests on the same thread.
 */
package emds.epi.impl.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.serverstate.TestServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The server users of the configuration: logon with password, and the permission checks of the services.
 */
public class SecurityServiceImplTest
{
    @AfterEach
    public void freeContext()
    {
        // Without this step the Monitor principal assigned in the test would stay attached to the
        // thread.
        SecurityContext.freeSecurityContext();
    }

    @Test
    public void logonAndPermissions() throws Exception
    {
        TestServer.start();
        SecurityServiceImpl security =
            (SecurityServiceImpl) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        ServerLifecycle lifecycle = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);

        // Both a wrong password for a known user and an unknown user are refused with the same
        // exception type.
        assertThrows(OrchestraSecurityException.class, () -> security.authenticate("monitor", "wrong"));
        assertThrows(OrchestraSecurityException.class, () -> security.authenticate("nobody", "monitor"));

        // without a logged on user, and with a user lacking the permission, the runtime start is refused
        SecurityContext.freeSecurityContext();
        assertThrows(OrchestraSecurityException.class, () -> lifecycle.startServer(null));
        // The user is given as the reference :monitor, the same key form used by getUserNameMap
        // below.
        SecurityContext.assignUserPrincipal(security.authenticate(":monitor", "monitor"));
        OrchestraSecurityException denied =
            assertThrows(OrchestraSecurityException.class, () -> lifecycle.startServer(null));
        assertEquals("Permission Runtime.Start denied for user Monitor", denied.getMessage());
        // Returns without an exception, so Monitor holds this permission even though Runtime.Start
        // is denied.
        SecurityContext.checkUserPermission("deploy|list");

        // The map is keyed by user reference and gives the display name.
        assertEquals("Administrator", security.getUserNameMap().get(":admin"));
    }
}
