/*
 * Tests, with a licensed runtime started in each test, auto deployment from the work/autodeploy
 * folder and the scenario list the monitoring service returns per user. Archives are built into
 * the per-test temporary folder under random scenario IDs, so repeated runs do not clash. Every
 * deployment or undeployment runs between acquiring and freeing a deployment token. The finally
 * blocks undeploy the scenarios and undo the changes to marker files and users, and the licensed
 * runtime is stopped once after all tests.
 */
package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentInfo;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.deployment.data.ScenarioInfoData;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.security.SecurityServiceImpl;
import emds.epi.impl.serverstate.LicensedRuntime;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Auto deployment from the configured folder, and the scenario list of the monitoring.
 */
public class DeployedScenarioServicesTest
{
    /**
     * A fresh temporary folder per test, used by LicensedRuntime.archive.
     */
    @TempDir
    File tmp;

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
     * Undeploys as the server principal, holding a deployment token while it does.
     */
    private static void undeploy(String id) throws Exception
    {
        SecurityContext.assignAndImpersonateServer();
        DeploymentToken token = deployment().aquireDeploymentToken();
        deployment().unDeployScenarioCallback(token, new ScenarioIdentifier(id));
        deployment().freeDeploymentToken(token);
    }

    @Test
    public void autoDeploymentDeploysGoodAndMarksBrokenArchives() throws Exception
    {
        LicensedRuntime.start();
        File folder = new File("work/autodeploy"); // the folder of the configuration
        folder.mkdirs();
        // The random ID is both the scenario ID inside the archive and part of the file name.
        String id = UUID.randomUUID().toString();
        String name = "auto-" + id;
        Files.write(new File(folder, name + ".psc").toPath(), LicensedRuntime.archive(tmp, "Auto", UUID.fromString(id), "a"));
        // Not an archive, so the deployer must mark it as failed.
        Files.write(new File(folder, name + "-broken.psc").toPath(), "no archive".getBytes("UTF-8"));
        File ok = new File(folder, name + ".psc.ok");
        File err = new File(folder, name + "-broken.psc.err");
        try
        {
            // Polls every 500 ms, up to 90 times (about 45 seconds), until both marker files
            // exist.
            for (int i = 0; i < 90 && !(ok.isFile() && err.isFile()); i++)
            {
                Thread.sleep(500);
            }
            assertTrue(ok.isFile(), "good archive renamed .ok");
            assertTrue(err.isFile(), "broken archive renamed .err");
            // The good archive must be deployed under its ID with the name Auto and be active.
            ScenarioInfoData info = deployment().getScenarioInfo(new ScenarioIdentifier(id));
            assertEquals("Auto", info.getName());
            assertTrue(info.isActive());
        }
        finally
        {
            undeploy(id);
            ok.delete();
            err.delete();
        }
    }

    @Test
    public void scenarioListShowsWhatTheUserMaySee() throws Exception
    {
        LicensedRuntime.start();
        SecurityServiceImpl security =
                (SecurityServiceImpl) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        // The list is requested as admin first.
        SecurityContext.assignUserPrincipal(security.authenticate("admin", "admin"));
        String id = UUID.randomUUID().toString();
        DeploymentToken token = deployment().aquireDeploymentToken();
        deployment().deployScenarioCallback(token,
                new ByteArrayInputStream(LicensedRuntime.archive(tmp, "Listed", UUID.fromString(id), "l")), "c", null);
        // The highest category in the deployment info must be INFO, so no entry has a higher
        // category.
        assertEquals(DeploymentInfo.INFO, deployment().getDeploymentInfo(token).stream()
                .mapToInt(DeploymentInfo::getCategory).max().getAsInt());
        deployment().freeDeploymentToken(token);
        try
        {
            ScenarioInfoService service = ServiceRegistry.getServiceInstance("ScenarioInfoService", ScenarioInfoService.class);
            MonitorScenarioInfo listed = service.getScenarios(":admin").stream()
                    .filter(s -> s.getScenarioID().getScenario().equals(id)).findFirst().get();
            assertEquals("Listed", listed.getName());
            assertEquals("1", listed.getVersionTag());
            assertEquals("Administrator", deployment().getAllDeployedScenarios().stream()
                    .filter(s -> s.getScenarioID().getScenario().equals(id)).findFirst().get().getUserName());
            // For the monitor user, which has no scenarios, the service returns null rather than
            // an empty list.
            assertNull(service.getScenarios(":monitor"), "another user's list: the monitor user has no scenarios");

            SecurityContext.assignUserPrincipal(security.authenticate("monitor", "monitor"));
            // Logged in as monitor, which is not a super user, the result is still null because no
            // scenarios are assigned.
            assertNull(service.getScenarios(":monitor"), "no super user: only the scenarios assigned to the user");

            // a user whose scenarios of the master data are partly undeployed sees the deployed ones
            Map<String, String> users = ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class)
                    .getGroup(SecurityServiceImpl.GROUP_USERS);
            // Adds a viewer user with two scenarios: a random ID that was never deployed and the
            // deployed one.
            users.putAll(Map.of("viewer.password", "viewer", "viewer.roles", "list",
                    "viewer.scenarios", UUID.randomUUID() + "," + id));
            // The configuration is reloaded so the new user can authenticate.
            security.loadConfiguration(null);
            SecurityContext.assignUserPrincipal(security.authenticate("viewer", "viewer"));
            // Only the deployed scenario is listed for the viewer.
            assertEquals(List.of(id), service.getScenarios(":viewer").stream().map(s -> s.getScenarioID().getScenario()).toList());
        }
        finally
        {
            // Removes the viewer entries so other tests do not see that user.
            ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class).getGroup(SecurityServiceImpl.GROUP_USERS)
                    .keySet().removeIf(key -> key.startsWith("viewer."));
            security.releaseService();
            // After the release, the configuration is reloaded without the viewer.
            security.loadConfiguration(null);
            undeploy(id);
        }
    }
}
