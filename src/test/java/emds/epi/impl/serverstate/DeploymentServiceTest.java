/*
 * Drives DeploymentService through the registry against a runtime licensed by LicensedRuntime, and
 * once against one without a licence. Each deployment runs under a token, and the result is read
 * as a list of DeploymentInfo whose last entry carries the outcome. Scenario archives are built
 * fresh in the temporary directory with random UUIDs, so tests don't meet scenarios from earlier
 * runs. Installation is observed through the number of handlers on the scenario's logger and
 * through the paused state of its global queue topic. One test deploys over SOAP through a local
 * Jetty server; another calls the archive servlet directly with proxied request and response
 * objects.
 */
package emds.epi.impl.serverstate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.deployment.data.ScenarioGroupData;
import emds.epi.decl.server.deployment.data.ScenarioHistoryData;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.modell.DeploymentHelper;
import emds.epi.impl.queuing.QueueEngineImpl;
import emds.log.context.EmdsLogger;
import emds.webservice.factory.WSServiceAnalyzer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runtime start and stop, deployment of scenario archives, their download and the
 * scenario logs, behind the licence; and the refusal without it.
 */
public class DeploymentServiceTest
{
    /**
     * JUnit supplies a fresh directory for each test, and archive writes each scenario and its
     * .psc file below it.
     */
    @TempDir
    File tmp;

    /**
     * Runs once after the class. It stops the runtime and ends the licence session, so the licence
     * granted by LicensedRuntime.start does not remain for tests elsewhere, such as
     * ContainerStateTest, which expect no licence.
     */
    @AfterAll
    static void endLicence() throws Exception
    {
        LicensedRuntime.stop();
    }

    private static DeploymentService deployment()
    {
        return ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
    }

    /**
     * Deploys the bytes with the comment "first" and returns the infos gathered under that token.
     * The token is freed in finally, so a deployment that throws still releases it. The failures
     * in these tests come back as ERROR infos in the list rather than as exceptions.
     */
    private static List<DeploymentInfo> deploy(byte[] psc, List<ScenarioGroupData> groups) throws EpiBaseException
    {
        DeploymentToken token = deployment().aquireDeploymentToken();
        try
        {
            deployment().deployScenarioCallback(token, new ByteArrayInputStream(psc), "first", groups);
            return deployment().getDeploymentInfo(token);
        }
        finally
        {
            deployment().freeDeploymentToken(token);
        }
    }

    private static String last(List<DeploymentInfo> infos)
    {
        // Throws if the list is empty. Otherwise it yields the category number, a space, then the
        // description, for example the INFO value followed by "Deployment finished without
        // errors".
        DeploymentInfo info = infos.get(infos.size() - 1);
        return info.getCategory() + " " + info.getDescription();
    }

    private static ScenarioInfoData listed(String id) throws EpiBaseException
    {
        // A linear scan over every deployed scenario by its id string; null means not listed,
        // which the undeploy checks rely on.
        for (ScenarioInfoData data : deployment().getAllDeployedScenarios())
        {
            if (data.getScenarioID().getScenario().equals(id))
            {
                return data;
            }
        }
        return null;
    }

    private static int openLogs(String id)
    {
        // The handler count on the scenario's logger stands in for whether the scenario is
        // installed. It is 0 after a plain deployment and 1 once the scenario is activated, or
        // after a restart while it is active.
        return EmdsLogger.getScenarioLogger(id).getHandlers().length;
    }

    @Test
    public void withoutLicenceRuntimeAndDeploymentAreRefused() throws Exception
    {
        // Another test in this class may already have licensed and started the runtime, so the
        // licence is ended first. The server context is then assigned before startServer is
        // called.
        LicensedRuntime.stop();
        TestServer.start();
        SecurityContext.assignAndImpersonateServer();
        ServerLifecycle lifecycle = ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
        EpiBaseException refused = assertThrows(EpiBaseException.class, () -> lifecycle.startServer(null));
        assertTrue(refused.getMessage().contains("failed to acquire license"), refused.getMessage());
        assertFalse(lifecycle.isRunning());

        String id = UUID.randomUUID().toString();
        // Deployment itself does not throw when the runtime is down: the refusal arrives as the
        // last info, and nothing is stored under the id.
        List<DeploymentInfo> infos = deploy(LicensedRuntime.archive(tmp, "Refused", UUID.fromString(id), "d"), null);
        assertEquals(DeploymentInfo.ERROR + " Deployment failed. Only possible when runtime is running", last(infos));
        assertNull(deployment().getScenarioInfo(new ScenarioIdentifier(id)));
    }

    @Test
    public void deploysManagesAndUndeploysScenarios() throws Exception
    {
        ServerLifecycle lifecycle = LicensedRuntime.start();
        DeploymentService service = deployment();
        // nanoTime makes the group name unique per run, so a database kept from earlier runs holds
        // no group of that name; the next lines show that a repeated name is refused.
        String groupName = "G" + System.nanoTime();
        service.storeGroupName(groupName);
        assertThrows(EpiBaseException.class, () -> service.storeGroupName(groupName));
        // get() fails the test if the stored group is not among those returned.
        ScenarioGroupData group = service.getScenarioGroups().stream().filter(g -> g.getName().equals(groupName))
                .findFirst().get();
        String id = UUID.randomUUID().toString();
        ScenarioIdentifier sid = new ScenarioIdentifier(id);
        // A second scenario that is deployed but never activated, so that its topic can be checked
        // as paused after the restart.
        String idle = UUID.randomUUID().toString();
        try
        {
            // deploy through a token: stored, listed, not active, one history entry, its group
            List<DeploymentInfo> infos = deploy(LicensedRuntime.archive(tmp, "Orders", UUID.fromString(id), "v1"),
                    Collections.singletonList(group));
            assertEquals(DeploymentInfo.INFO + " Deployment finished without errors", last(infos));
            ScenarioInfoData info = listed(id);
            assertEquals("Orders", info.getName());
            // The first deployment of an id gets version tag "1". The comment is the one the
            // helper deploy always passes, and the user is SYSTEM because LicensedRuntime.start
            // impersonates the server.
            assertEquals("1", info.getVersionTag());
            assertEquals("first", info.getComment());
            assertEquals("SYSTEM", info.getUserID());
            assertFalse(info.isActive());
            assertEquals(groupName, info.getGroups().get(0).getName());
            assertEquals("Orders", service.getScenarioInfo(sid).getName());
            assertEquals(0, openLogs(id), "deployment installs and uninstalls again");
            // The highest category across the idle scenario's infos is INFO, so no entry has a
            // category above it.
            assertEquals(DeploymentInfo.INFO, deploy(LicensedRuntime.archive(tmp, "Idle", UUID.fromString(idle), "i"), null)
                    .stream().mapToInt(DeploymentInfo::getCategory).max().getAsInt());
            // The same id deployed again is refused with a description among the infos, not with
            // an exception.
            assertTrue(deploy(LicensedRuntime.archive(tmp, "Orders", UUID.fromString(id), "v1"), null).stream()
                    .anyMatch(i -> i.getDescription().equals("Deployment failed. The given scenario is already deployed")));

            // activate: installed with its scenario log; suspend and resume the signals
            DeploymentToken token = service.aquireDeploymentToken();
            // The token acquired here is reused for every later step and is freed only after the
            // undeploys.
            service.activateScenario(sid, token);
            assertTrue(service.getScenarioInfo(sid).isActive());
            assertEquals(1, openLogs(id));
            // Activation opens the scenario's log file in java.io.tmpdir, named with the id and
            // the suffix _0; the SOAP test below relies on the same name.
            assertTrue(new File(System.getProperty("java.io.tmpdir"), "orchestra_scenario_" + id + "_0.log").isFile());
            // Suspend and resume are checked by reading the signal state back through
            // getScenarioInfo, not from the calls themselves.
            service.suspendScenario(sid, 2);
            assertEquals(0, service.getScenarioInfo(sid).getSignalState());
            service.resumeScenario(sid, 2);
            assertEquals(1, service.getScenarioInfo(sid).getSignalState());

            // stop and start again: the active scenario is installed again, the inactive one paused
            lifecycle.stopServer(null);
            assertFalse(lifecycle.isRunning());
            assertEquals(0, openLogs(id));
            lifecycle.startServer(null);
            assertTrue(lifecycle.isRunning());
            assertEquals(1, openLogs(id));
            // The concrete engine is needed for isTopicPaused. The idle scenario's global topic is
            // paused for all groups, and the active one's is not.
            QueueEngineImpl queues = (QueueEngineImpl) ServiceRegistry.getServiceInstance("QueueEngine", QueueFactory.class);
            assertTrue(queues.isTopicPaused(QueueConstants.getGlobalTopic(idle), QueueFactory.GROUP_ALL));
            assertFalse(queues.isTopicPaused(QueueConstants.getGlobalTopic(id), QueueFactory.GROUP_ALL));

            // deactivate, then redeploy a second version
            service.deActivateScenario(sid, token);
            assertFalse(service.getScenarioInfo(sid).isActive());
            assertEquals(0, openLogs(id));
            // The new archive has the same id but a declaration named "v2". Redeployment assigns
            // version tag "2", and the history then lists both versions in order with their
            // comments, giving "1:first" and "2:second".
            service.reDeployScenarioCallback(token, new ByteArrayInputStream(
                    LicensedRuntime.archive(tmp, "Orders", UUID.fromString(id), "v2")), "second");
            assertEquals(DeploymentInfo.INFO + " Redeployment finished.", last(service.getDeploymentInfo(token)));
            assertEquals("2", service.getScenarioInfo(sid).getVersionTag());
            List<String> history = new ArrayList<String>();
            for (ScenarioHistoryData entry : service.getScenarioHistory(sid))
            {
                history.add(entry.getVersionTag() + ":" + entry.getComment());
            }
            assertEquals(List.of("1:first", "2:second"), history);
            PersistenceService persistence = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            // Reading the stored scenario back shows that its content was replaced, not only its
            // version counter.
            assertEquals("v2", persistence.getProcessScenario(id).getInfos(emds.epi.decl.modell.ServiceDeclaration.class)
                    .get(0).getName());

            // undeploy: gone from the list, the history stays
            service.unDeployScenarioCallback(token, sid);
            assertEquals(DeploymentInfo.INFO + " Undeployment finished without errors", last(service.getDeploymentInfo(token)));
            service.unDeployScenarioCallback(token, new ScenarioIdentifier(idle));
            service.freeDeploymentToken(token);
            assertNull(listed(id));
            // Removal is checked in persistence as well as in the listing.
            assertFalse(persistence.isDeployed(id));
            assertEquals(2, service.getScenarioHistory(sid).size());
        }
        finally
        {
            // The group is deleted even when an assertion fails.
            service.deleteGroupId(group.getId());
        }
    }

    @Test
    public void brokenArchiveIsRefusedAndStoresNothing() throws Exception
    {
        LicensedRuntime.start();
        int before = deployment().getAllDeployedScenarios().size();
        // These bytes are not an archive. The last info is an ERROR that starts with the failure
        // prefix, and the count of deployed scenarios is unchanged.
        List<DeploymentInfo> infos = deploy("no archive".getBytes("UTF-8"), null);
        assertEquals(DeploymentInfo.ERROR, infos.get(infos.size() - 1).getCategory());
        assertTrue(last(infos).contains("Deployment failed due to"), last(infos));
        assertEquals(before, deployment().getAllDeployedScenarios().size());
    }

    /** Deployment over SOAP: a deployment that fails answers its deployment info, not a fault of the servlet's commit. */
    @Test
    public void failedDeploymentOverSoapAnswersItsResult() throws Exception
    {
        LicensedRuntime.start();
        String id = UUID.randomUUID().toString();
        // the scenario's log file is taken by a folder: installing the scenario fails
        File taken = new File(System.getProperty("java.io.tmpdir"), "orchestra_scenario_" + id + "_0.log");
        taken.mkdirs();
        // The connector is given no port, so Jetty binds a free one; getLocalPort reads it after
        // start.
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(server, "/orchestra");
        // The SOAP servlet serves each service below /services/. The proxy names DeploymentService
        // in the path and logs on as the admin user.
        context.addServlet(ServiceSOAPServlet.class, "/services/*");
        server.start();
        try
        {
            DeploymentService remote = WSServiceAnalyzer.createProxy(new URL("http://localhost:" + connector.getLocalPort()
                    + "/orchestra/services/DeploymentService"), DeploymentService.class, "admin", "admin");
            DeploymentToken token = remote.aquireDeploymentToken();
            remote.deployScenarioCallback(token, new ByteArrayInputStream(
                    LicensedRuntime.archive(tmp, "Taken", UUID.fromString(id), "t")), "soap", null);
            List<DeploymentInfo> infos = remote.getDeploymentInfo(token);
            remote.freeDeploymentToken(token);
            // The error travels back as an info inside the result list; if it is missing, the
            // assertion message shows the last info.
            assertTrue(infos.stream().anyMatch(i -> i.getCategory() == DeploymentInfo.ERROR && i.getDescription()
                    .contains("Failed to initialize scenario logging")), last(infos));
            assertNull(listed(id));
        }
        finally
        {
            // Stopping the server and deleting the folder in finally frees the log path again.
            // delete removes only an empty directory, which mkdirs left.
            server.stop();
            taken.delete();
        }
    }

    /** The archive servlet answers with the archive of a version; an unknown scenario gives an error. */
    @Test
    public void servletReturnsScenarioArchive() throws Exception
    {
        LicensedRuntime.start();
        String id = UUID.randomUUID().toString();
        // The scenario is deployed first, and its version tag is "1", the value the first request
        // names.
        assertEquals(DeploymentInfo.INFO, deploy(LicensedRuntime.archive(tmp, "Invoices", UUID.fromString(id), "d"), null)
                .stream().mapToInt(DeploymentInfo::getCategory).max().getAsInt());
        try
        {
            Map<String, Object> answer = get(id, "1");
            // The download name is built from the scenario name and version: Invoices with tag 1
            // gives Invoices_v1.psc.
            assertEquals("attachment; filename=\"Invoices_v1.psc\"", answer.get("Content-Disposition"));
            byte[] body = (byte[]) answer.get("body");
            // The returned bytes parse back as a scenario archive with the same unique id.
            assertEquals(id, DeploymentHelper.createFromZipFile(new ByteArrayInputStream(body)).getUnqiueID());

            // An unknown version of a known scenario and an unknown scenario both end in sendError
            // with status 500.
            assertEquals(500, get(id, "7").get("error"));
            assertEquals(500, get(UUID.randomUUID().toString(), "1").get("error"));
        }
        finally
        {
            // Undeploys with its own token even when an assertion fails.
            DeploymentToken token = deployment().aquireDeploymentToken();
            deployment().unDeployScenarioCallback(token, new ScenarioIdentifier(id));
            deployment().freeDeploymentToken(token);
        }
    }

    /** Calls the servlet with SCENARIOID and VERSIONTAG; returns headers, body and error status. */
    private static Map<String, Object> get(String id, String version) throws Exception
    {
        // Map.of rejects null, so both parameters must be given; a key the servlet asks for that
        // is not in the map returns null from getParameter.
        Map<String, String> parameters = Map.of("SCENARIOID", id, "VERSIONTAG", version);
        Map<String, Object> answer = new HashMap<String, Object>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects every byte the servlet writes. isReady is always true, and a write listener is
        // not kept.
        ServletOutputStream out = new ServletOutputStream()
        {
            public void write(int b)
            {
                body.write(b);
            }

            public boolean isReady()
            {
                return true;
            }

            public void setWriteListener(WriteListener listener)
            {
            }
        };
        // A dynamic proxy: getParameter answers from the map and every other method returns null.
        // A method with a primitive return type would throw NullPointerException on that null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameter")
                        ? parameters.get(a[0]) : null);
        // Records headers by name and the status of sendError under "error", and hands out the
        // collecting stream from getOutputStream; every other call does nothing and returns null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(
                HttpServletResponse.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (p, m, a) ->
                {
                    switch (m.getName())
                    {
                        case "setHeader":
                            answer.put((String) a[0], a[1]);
                            return null;
                        case "sendError":
                            answer.put("error", a[0]);
                            return null;
                        case "getOutputStream":
                            return out;
                        default:
                            return null;
                    }
                });
        // The servlet runs directly, without a container. The body is taken only after doGet
        // returns, and it is empty if nothing was written.
        new ProcessScenarioImage().doGet(request, response);
        answer.put("body", body.toByteArray());
        return answer;
    }
}
