/*
 * Boots the program through TestServer and checks it without a licence: the listed services are
 * registered, the lifecycle is not running, the licence observer reports unlicensed, and the event
 * engine holds an ERROR system event that mentions the licence. The second test stops the program
 * and checks that services leave the registry and that no JDBC driver loaded by the application's
 * class loader stays registered. It then registers the driver again and boots once more, so the
 * tests that follow find the services.
 */
package emds.epi.impl.serverstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.baseservice.EventServiceImpl;

import java.sql.DriverManager;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The program starts from its configuration with the licence refused, and stops again.
 */
public class ContainerStateTest
{
    @Test
    public void startRefusesLicenceAndKeepsRuntimeStopped()
    {
        TestServer.start();
        for (String name : new String[] { "MasterdataService", "EventEngine", "SecurityService", "DatabaseService",
                "ServerStateManager", "ServerLifecycle", "DeploymentService", "AutoDeploymentService",
                "ScenarioInfoService", "OrchestaInfoService", "ExtendedJavaComponentService" })
        {
            // The service name doubles as the failure message, so a missing registration names
            // itself.
            assertNotNull(ServiceRegistry.getInstance().getService(name), name);
        }
        ServerLifecycle lifecycle = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
        assertFalse(lifecycle.isRunning());
        assertFalse(LicenseManagerObserver.getInstance().isLicensed());

        EventServiceImpl events = (EventServiceImpl) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        boolean refused = false;
        for (Event event : events.getEvents())
        {
            // Every recorded event is scanned, and a match stays true once found. The instanceof
            // check comes first because && short-circuits, so the cast only runs on a SystemEvent.
            // The event type is an int and is compared with the ordinal of ERROR.
            refused |= event instanceof SystemEvent && event.getEventType() == EventType.ERROR.ordinal()
                    && ((SystemEvent) event).getDescription().contains("licence");
        }
        assertTrue(refused, "an ERROR system event tells that the licence was refused");
    }

    @Test
    public void stopReleasesServicesAndDrivers() throws Exception
    {
        TestServer.start();
        try
        {
            TestServer.stop();
            assertNull(ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class));
            // Drivers are matched by class loader: an empty list means the stop deregistered every
            // driver that ContainerState's own loader brought in, while drivers from other loaders
            // are ignored.
            assertEquals(Collections.emptyList(), Collections.list(DriverManager.getDrivers()).stream()
                    .filter(d -> d.getClass().getClassLoader() == ContainerState.class.getClassLoader()).toList());
        }
        finally
        {
            // a container loads the classes anew when it starts the application again; here they are reused
            DriverManager.registerDriver(new org.mariadb.jdbc.Driver());
            // Stopping removed the services from the registry (MasterdataService is null above),
            // so booting again restores them for later tests.
            TestServer.start();
        }
    }
}
