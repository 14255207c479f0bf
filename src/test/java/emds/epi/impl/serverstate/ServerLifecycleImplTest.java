/*
 * Checks what the server lifecycle reports on an unlicensed, stopped runtime booted by TestServer:
 * state and node info for the single node, its server instances, and JVM and system figures. The
 * detail zip is checked for its access rule, which refuses a monitor user and accepts an admin. It
 * is also checked for its content after the Tomcat log folder setting is pointed at a temporary
 * folder and then restored. The info service's thread dump is taken once while idle and once after
 * two threads are locked in a lock-order deadlock.
 */
package emds.epi.impl.serverstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsAdminService;
import emds.epi.decl.server.baseservices.OrchestaInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.decl.server.state.data.ServerDetailData;
import emds.epi.decl.server.state.data.ServerInfo;
import emds.epi.impl.security.SecurityServiceImpl;
import emds.util.PathResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Server state, node and server information, the server detail zip, and the thread dump with deadlock check.
 */
public class ServerLifecycleImplTest
{
    /**
     * The key is read before the change and written back in finally.
     */
    private static final String TOMCAT_PATH = "logging.log.tomcat.path";

    /**
     * Tests log users on, so freeing the context after every test keeps a user from carrying over
     * to the next.
     */
    @AfterEach
    public void freeContext()
    {
        SecurityContext.freeSecurityContext();
    }

    private static void logOn(String alias) throws Exception
    {
        SecurityServiceImpl security =
            (SecurityServiceImpl) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        // authenticate gets the alias with a leading colon and the alias itself as the second
        // argument. The returned principal becomes the current security context.
        SecurityContext.assignUserPrincipal(security.authenticate(":" + alias, alias));
    }

    @Test
    public void serverInformationAndDetailZip() throws Exception
    {
        TestServer.start();
        ServerLifecycle lifecycle = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
        // without a licence the runtime stays stopped
        assertEquals(0, lifecycle.getServerState(null));
        OrchestraNodeInfo node = lifecycle.getNodeInfo(null);
        assertEquals("node1", node.getNodeId());
        assertEquals(0, node.getRuntimeState());
        // without a cluster this node is the one server instance
        assertEquals("node1", lifecycle.getServerInstances().get(0).getNodeId());
        assertEquals(1, lifecycle.getServerInstancesForNode("node1").size());
        assertEquals(0, lifecycle.getNodeInfo("node1").getRuntimeState());
        // A node id that is not known answers null rather than throwing.
        assertNull(lifecycle.getNodeInfo("other"));

        ServerInfo info = lifecycle.getServerInfo();
        assertEquals(System.getProperty("java.version"), info.getJavaVersion());
        assertEquals(System.getProperty("os.name"), info.getOperatingSystem());
        assertEquals("1.0-SNAPSHOT", info.getOrchestraVersion());
        // Memory figures are only checked for plausibility, since their values change between
        // runs.
        assertTrue(info.getJvmMaxMemory() > 0 && info.getJvmUsedMemory() > 0);
        assertTrue(info.getSystemMaxMemory() >= info.getSystemFreeMemory() && info.getSystemFreeMemory() > 0);

        logOn("monitor");
        // The monitor user is refused the detail data; logging on as admin replaces that context.
        assertThrows(OrchestraSecurityException.class, lifecycle::getServerDetailData);
        logOn("admin");
        // the application server's log folder is an environment setting, changed at run time
        Path tomcatLogs = Files.createTempDirectory("tomcat-logs");
        Files.writeString(tomcatLogs.resolve("catalina.log"), "started");
        EnvironmentSettingsAdminService settings =
            ServiceRegistry.getServiceInstance("EnvironmentSettingsAdminService", EnvironmentSettingsAdminService.class);
        // The current value is kept so that finally can write it back; the new folder holds one
        // file that must show up in the zip.
        String before = settings.getParameterValue(TOMCAT_PATH);
        Map<String, String> entries = new HashMap<String, String>();
        try
        {
            settings.updateParameters(new HashMap<String, String>(Map.of(TOMCAT_PATH, tomcatLogs.toString())));
            ServerDetailData detail = lifecycle.getServerDetailData();
            assertEquals("systemInfo.zip", detail.getFileName());
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(detail.getData())))
            {
                // Each entry is read to its end with readAllBytes and stored under its name as
                // UTF-8 text.
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                {
                    entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        finally
        {
            settings.updateParameters(new HashMap<String, String>(Map.of(TOMCAT_PATH, before)));
        }
        // Files of the configured Tomcat log folder appear under log/tomcat/ in the zip.
        assertEquals("started", entries.get("log/tomcat/catalina.log"));
        // the configuration folder of the installation (here the first class path folder holding config/)
        for (File config : new File(PathResolver.getBinaryPath(), "config").listFiles())
        {
            assertTrue(entries.containsKey("config/" + config.getName()), config.getName());
        }
        String systemInfo = entries.get("info.xml");
        // info.xml reports a status for each checked item, ok here for the config folder and the
        // Tomcat log. It also reports the version and the Java system properties.
        assertTrue(systemInfo.contains("<configFolder> | config-folder: ok</configFolder>"), systemInfo);
        assertTrue(systemInfo.contains("<tomcatLog>ok</tomcatLog>"), systemInfo);
        assertTrue(systemInfo.contains("<orchestraVersion>1.0-SNAPSHOT</orchestraVersion>"), systemInfo);
        assertTrue(systemInfo.contains("<entry key=\"java.version\">" + System.getProperty("java.version") + "</entry>"));
    }

    @Test
    public void threadDumpFindsDeadlock() throws Exception
    {
        TestServer.start();
        OrchestaInfoService infoService =
            ServiceRegistry.getServiceInstance("OrchestaInfoService", OrchestaInfoService.class);
        String dump = infoService.getServerThreadInfo();
        // Before any threads block, the dump reports no deadlock.
        assertTrue(dump.startsWith("Full Java thread dump") && dump.contains("No deadlock found."), dump);

        ReentrantLock first = new ReentrantLock();
        ReentrantLock second = new ReentrantLock();
        // The latch makes each thread hold its first lock before either asks for the second, so
        // the cycle forms on every run.
        CountDownLatch bothHeld = new CountDownLatch(2);
        Thread one = new Thread(() -> crossLock(first, second, bothHeld), "deadlock-one");
        Thread two = new Thread(() -> crossLock(second, first, bothHeld), "deadlock-two");
        // Daemon threads cannot keep the JVM alive if the interrupt leaves them blocked.
        one.setDaemon(true);
        two.setDaemon(true);
        one.start();
        two.start();
        try
        {
            // Both locks are held within ten seconds; the sleep then gives each thread time to
            // block in lockInterruptibly before the dump is taken.
            assertTrue(bothHeld.await(10, TimeUnit.SECONDS));
            Thread.sleep(200);
            dump = infoService.getServerThreadInfo();
            // Only the text after the deadlock header is checked. If the header is absent, indexOf
            // gives -1 and substring throws.
            String deadlock = dump.substring(dump.indexOf("Deadlock found:"));
            assertTrue(deadlock.contains("\"deadlock-one\"") && deadlock.contains("\"deadlock-two\""), dump);
        }
        finally
        {
            // Interrupting makes lockInterruptibly, or a pending await, throw, so each thread
            // releases what it holds and ends.
            one.interrupt();
            two.interrupt();
        }
    }

    /**
     * Takes held, counts down and waits until both threads hold their first lock, then asks for
     * wanted. The two threads call it with the locks swapped, so each blocks the other. An
     * interrupt while waiting lands in the catch, and finally releases held.
     */
    private static void crossLock(ReentrantLock held, ReentrantLock wanted, CountDownLatch bothHeld)
    {
        held.lock();
        try
        {
            bothHeld.countDown();
            bothHeld.await();
            wanted.lockInterruptibly();
        }
        catch (InterruptedException e)
        {
            // freed by the test
        }
        finally
        {
            held.unlock();
        }
    }
}
