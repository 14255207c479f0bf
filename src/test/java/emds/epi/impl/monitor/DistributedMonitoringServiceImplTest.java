/*
 * Tests the distributed monitoring service against a second instance of the program that runs in
 * an embedded Jetty server on a free localhost port. The @BeforeAll method starts the local test
 * server and then the second web application, whose own parameters file gives it node id node2;
 * the port Jetty picks is kept in a static field for the node rows the tests save. Both tests save
 * nodes of group REMOTE into the node table, and @AfterAll deletes every row of that group after
 * stopping Jetty. Helper methods run raw SQL on the program's database, read the service element
 * from the main configuration, and fake servlet requests and responses with dynamic proxies.
 */
package emds.epi.impl.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.monitor.DistributedMonitoringService;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraNodeData;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.serverstate.ProcessScenarioImage;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The nodes come from the node table (Hibernate); the services of another node - a second instance of the
 * program in Jetty on another localhost port, with node id node2 - are called through the SOAP proxies.
 */
public class DistributedMonitoringServiceImplTest
{
    /**
     * Node name used for the second instance; its group part matches the REMOTE group that node()
     * sets and that the cleanup deletes.
     */
    private static final String SECOND = "REMOTE/second";

    /**
     * JUnit fills this static folder once for the class, so the second instance's config folder
     * lives only for the test run.
     */
    @TempDir
    static File tmp;

    /**
     * Kept so stopSecondInstance can stop the same Jetty server that startSecondInstance created.
     */
    private static Server server;

    /**
     * Actual port of the second instance, known only after server.start(); every node row that
     * points at the live instance uses it.
     */
    private static int port;

    @BeforeAll
    public static void startSecondInstance() throws Exception
    {
        // The local server has to run before Jetty starts, because the node rows and the cleanup
        // go through the local program's services and database.
        TestServer.start();
        // the second instance: the web application in a class loader of its own, its master data naming node2
        File config = new File(tmp, "node2/config");
        config.mkdirs();
        // The file lands in tmp/node2/config, so with tmp/node2 on the web application's class
        // path it can be found as the resource config/orchestra_parameters.xml.
        Files.writeString(new File(config, "orchestra_parameters.xml").toPath(), "<parameters><group name=\"runtime\">"
            + "<parameter name=\"nodeid\" value=\"node2\"/><parameter name=\"language\" value=\"en\"/></group></parameters>");
        List<String> classpath = new ArrayList<String>();
        // Added first, so this folder is searched before the other class path entries.
        classpath.add(config.getParent());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            // Test-class folders and paths containing org/eclipse/jetty are left out, so the web
            // application gets the main code and libraries but not the test classes or a second
            // copy of Jetty.
            if (!entry.contains("test-classes") && !entry.contains("org/eclipse/jetty"))
            {
                classpath.add(entry);
            }
        }
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/orchestra");
        webApp.setExtraClasspath(String.join(";", classpath));
        // Makes a failure of the web application during startup surface from server.start()
        // instead of leaving Jetty running with an unusable context.
        webApp.setThrowUnavailableOnStartupException(true);
        server = new Server();
        // No port is set, so the connector binds a free one that getLocalPort reports once the
        // server has started.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        server.setHandler(webApp);
        server.start();
        port = connector.getLocalPort();
    }

    @AfterAll
    public static void stopSecondInstance() throws Exception
    {
        server.stop();
        // Removes the node rows both tests saved, including any left behind by a failed assertion.
        execute("DELETE FROM ORC_NODE WHERE NODE_GROUP = 'REMOTE'");
    }

    /**
     * Builds an unsaved node row in group REMOTE on localhost with user and password admin; the
     * instance argument must have the cell,node form that saveNode checks.
     */
    private static OrchestraNodeData node(String name, String instance, int nodePort)
    {
        OrchestraNodeData node = new OrchestraNodeData();
        node.setName(name);
        node.setGroup("REMOTE");
        node.setInstanceName(instance);
        node.setHost("localhost");
        node.setPort(nodePort);
        node.setUser("admin");
        node.setPassword("admin");
        return node;
    }

    private static DistributedMonitoringServiceImpl service()
    {
        // The registry hands out the interface type; the cast gives access to the implementation's
        // methods such as saveNode, ping and the lookups.
        return (DistributedMonitoringServiceImpl) ServiceRegistry.getServiceInstance(
            ServiceRegistry.DISTRIBUTED_MONITORING_SERVICE, DistributedMonitoringService.class);
    }

    @Test
    public void nodesFromTheTableAndServicesOfTheOtherNode() throws Exception
    {
        // Runs the test thread as the server, so the service calls below pass their permission
        // checks.
        SecurityContext.assignAndImpersonateServer();
        service().saveNode(node(SECOND, "node2,node2", port));
        // The table holds the password in a {AES}-prefixed form, while getOrchestraNode below
        // returns the plain value admin.
        assertTrue(execute("SELECT PASSWORD FROM ORC_NODE WHERE NODE_NAME = '" + SECOND + "'").startsWith("{AES}"));

        // the program's configuration of the service lists the nodes of the table, the local one first
        DistributedMonitoringServiceImpl fresh = new DistributedMonitoringServiceImpl();
        // A new instance loads the service element of the main configuration, so its node list is
        // read from the table, including the row just saved.
        fresh.loadConfiguration(new ParameterBasedConfigElement(serviceConfiguration()));
        assertEquals("LOCAL/node1,node1", fresh.getAllNodes().get(0));
        assertTrue(fresh.getAllNodes().contains(SECOND), fresh.getAllNodes().toString());
        assertEquals("admin", fresh.getOrchestraNode(SECOND).getPassword());

        // another node's service is a SOAP proxy to it; the local node (null, its id) gets the local service
        assertEquals("node2", ServiceRegistry.getDistributedService(SECOND, ServerLifecycle.NAME, ServerLifecycle.class)
            .getNodeInfo(null).getNodeId());
        // The local lifecycle service, against which the results for a null node and for the local
        // node id node1 are compared by identity.
        ServerLifecycle local = ServiceRegistry.getServiceInstance(ServerLifecycle.NAME, ServerLifecycle.class);
        assertSame(local, ServiceRegistry.getDistributedService(null, ServerLifecycle.NAME, ServerLifecycle.class));
        assertSame(local, ServiceRegistry.getDistributedService("node1", ServerLifecycle.NAME, ServerLifecycle.class));
        // Succeeds without an exception because the second instance answers on the saved port.
        service().ping(node(SECOND, "node2,node2", port));

        // ProcessScenarioImage asks the node named by NODEID: the second node knows no such scenario
        Map<String, Object> response = new ConcurrentHashMap<String, Object>();
        // The fake request answers GET and the three parameters; the error that
        // ProcessScenarioImage sends is captured in the response map.
        new ProcessScenarioImage().service(request(Map.of("SCENARIOID", "unknown-scenario", "NODEID", SECOND, "VERSIONTAG", "1")),
            response(response));
        assertEquals("No information available for scenario: unknown-scenario version: 1", response.get("message"));
        // The same map is reused, so this call overwrites the message of the first; VERSIONTAG is
        // absent, so getParameter returns null for it.
        new ProcessScenarioImage().service(request(Map.of("SCENARIOID", "unknown-scenario", "NODEID", "REMOTE/none")), response(response));
        assertTrue(String.valueOf(response.get("message")).contains("REMOTE/none"), String.valueOf(response.get("message")));
    }

    @Test
    public void groupLookupAndNodesThatDoNotAnswer() throws Exception
    {
        SecurityContext.assignAndImpersonateServer();
        DistributedMonitoringServiceImpl service = service();
        int closedPort;
        // Port 0 makes the system pick a free port; the socket is closed again when the block
        // ends, leaving a port nothing in this test listens on.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        service.saveNode(node("REMOTE/silent", "node3,node3", closedPort));
        assertEquals("REMOTE", service.getGroupNameForNode("REMOTE/silent"));
        // The lookup goes from group and instance name back to the node name; an instance name not
        // in the group throws.
        assertEquals("REMOTE/silent", service.getNodeForInstance("REMOTE", "node3,node3"));
        assertThrows(ConfigurationException.class, () -> service.getNodeForInstance("REMOTE", "node9,node9"));
        assertThrows(ConfigurationException.class, () -> service.getGroupNameForNode("REMOTE/none"));
        // An unknown node name fails when the remote interface is requested, before any network
        // call.
        assertThrows(ConfigurationException.class, () -> service.getRemoteInterface("REMOTE/none", MasterdataService.class,
            "MasterdataService", null));

        // a node that does not answer: the ping fails, and so does a call through its proxy
        ConfigurationException silent = assertThrows(ConfigurationException.class,
            () -> service.ping(service.getOrchestraNode("REMOTE/silent")));
        assertTrue(silent.getMessage().contains("Failed to invoke service at: http://localhost:" + closedPort
            + "/orchestra/services/MasterdataService"), silent.getMessage());
        // Building the proxy for the silent node succeeds; the failure appears only when a method
        // is invoked through it.
        MasterdataService remote = service.getRemoteInterfaceForGroup("REMOTE", "node3,node3", MasterdataService.class,
            "MasterdataService", null);
        assertThrows(Exception.class, remote::ping);

        // the instance name is a unique cell name (cell,node), and unique within its group
        assertThrows(TechnicalException.class, () -> service.saveNode(node("REMOTE/bad", "node4", closedPort)));
        // Same instance name as REMOTE/silent within group REMOTE, so the save is refused.
        assertThrows(TechnicalException.class, () -> service.saveNode(node("REMOTE/twin", "node3,node3", closedPort)));

        // deleted within a runtime context: through the context's Hibernate session and connection
        RuntimeContextHandle context = RuntimeContext.createContext(true);
        service.deleteNode(service.getOrchestraNode("REMOTE/silent"));
        // The commit comes before close so the deletion is committed; the lookup and the row count
        // then check that the node is gone.
        context.commit();
        context.close();
        assertThrows(ConfigurationException.class, () -> service.getGroupNameForNode("REMOTE/silent"));
        // COUNT(*) comes back through getString, hence the string 0.
        assertEquals("0", execute("SELECT COUNT(*) FROM ORC_NODE WHERE NODE_NAME = 'REMOTE/silent'"));
    }

    /** runs a statement on the program's database; a query gives its first value */
    private static String execute(String sql) throws Exception
    {
        // Uses the program's own database service and its default connection, the same database
        // that holds the node table.
        RuntimeDatabaseService database = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
        Connection connection = database.getConnection("default");
        try (Statement statement = connection.createStatement())
        {
            // The check is case-sensitive: only statements beginning with upper-case SELECT are
            // run as queries, and anything else goes through executeUpdate.
            if (!sql.startsWith("SELECT"))
            {
                statement.executeUpdate(sql);
                // Updates are committed explicitly on this connection before it is released.
                connection.commit();
                return null;
            }
            try (ResultSet result = statement.executeQuery(sql))
            {
                // Gives the first column of the first row, or null when the query returns no rows.
                return result.next() ? result.getString(1) : null;
            }
        }
        finally
        {
            // Runs on every path, including a failing statement, so the connection is always
            // returned to the service.
            database.releaseConnection(connection);
        }
    }

    private static Element serviceConfiguration() throws Exception
    {
        // Loads the main configuration file from the test's class path rather than from the second
        // instance's folder.
        try (InputStream in = DistributedMonitoringServiceImplTest.class.getClassLoader()
            .getResourceAsStream("config/orchestra_configuration.xml"))
        {
            NodeList services = XMLHelper.getDocumentBuilder().parse(in).getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++)
            {
                // Picks the first service element whose name attribute equals the registry name of
                // the distributed monitoring service.
                if (ServiceRegistry.DISTRIBUTED_MONITORING_SERVICE.equals(((Element) services.item(i)).getAttribute("name")))
                {
                    return (Element) services.item(i);
                }
            }
        }
        // Reached only when no service element carries that name.
        throw new IllegalStateException("DistributedMonitoringService not configured");
    }

    private static HttpServletRequest request(Map<String, String> parameters)
    {
        // Any method other than getMethod and getParameter returns null, so only methods with
        // object results may be used on this request; a method with a primitive result would throw
        // a NullPointerException on unboxing.
        return (HttpServletRequest) Proxy.newProxyInstance(DistributedMonitoringServiceImplTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getMethod") ? "GET"
                : method.getName().equals("getParameter") ? parameters.get(args[0]) : null);
    }

    private static HttpServletResponse response(Map<String, Object> answer)
    {
        return (HttpServletResponse) Proxy.newProxyInstance(DistributedMonitoringServiceImplTest.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                // Only sendError is recorded: its status, and its message or an empty string for
                // the one-argument form. A null message would be rejected by the
                // ConcurrentHashMap, which allows no null values.
                if (method.getName().equals("sendError"))
                {
                    answer.put("status", args[0]);
                    answer.put("message", args.length > 1 ? args[1] : "");
                }
                // Every other call is ignored, under the same rule for primitive results as the
                // request proxy.
                return null;
            });
    }
}
