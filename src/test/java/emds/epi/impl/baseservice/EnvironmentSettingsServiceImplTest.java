/*
 * Tests the environment settings service and its admin service against a started TestServer. The
 * first test reads the merged settings as the admin user and changes one setting that may change
 * at run time. It then checks that the change reaches a listener, persists across a fresh service
 * instance, and survives an XML export and import. The second test attaches a template group and
 * checks type validation, refusal of a fixed parameter, changes that wait for the next start, and
 * the permissions of a reader and of a thread without a logon. Each test undoes its changes in a
 * finally block, and freeContext drops the logon after every test.
 */
package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.EnvironmentSettingsAdminService;
import emds.epi.decl.server.baseservices.EnvironmentSettingsService;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.environment.data.EnvironmentSetting;
import emds.epi.decl.server.environment.data.EnvironmentSettingGroup;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.security.SecurityServiceImpl;
import emds.epi.impl.serverstate.TestServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The environment settings of the running program (template, master data, table ORC_ENV_SETTINGS), their
 * change with type check and listeners, and the admin service's export, import and permissions.
 */
public class EnvironmentSettingsServiceImplTest
{
    /**
     * Key of the setting the first test changes; keys are built as group name, dot, setting name,
     * so this one lies in the exported group "logging".
     */
    private static final String TOMCAT_PATH = "logging.log.tomcat.path";

    /**
     * Collects every map a listener registered by a test receives, so assertions can expect
     * exactly one notification or none at all.
     */
    private final List<Map<String, String>> told = new ArrayList<Map<String, String>>();

    /**
     * Runs after every test so that a principal assigned by logOn does not stay on the thread for
     * the next test.
     */
    @AfterEach
    public void freeContext()
    {
        SecurityContext.freeSecurityContext();
    }

    /**
     * Authenticates with ":" + alias and alias as the two arguments and binds the returned
     * principal to the current thread; the server must already be started, because the security
     * service comes from the registry.
     */
    static void logOn(String alias) throws Exception
    {
        SecurityServiceImpl security =
            (SecurityServiceImpl) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
        SecurityContext.assignUserPrincipal(security.authenticate(":" + alias, alias));
    }

    private static EnvironmentSettingsService settings()
    {
        return ServiceRegistry.getServiceInstance("EnvironmentSettingsService", EnvironmentSettingsService.class);
    }

    /**
     * The cast to the implementation class throws ClassCastException if the registry returns
     * another implementation of the admin interface.
     */
    private static EnvironmentSettingsAdminServiceImpl admin()
    {
        return (EnvironmentSettingsAdminServiceImpl) ServiceRegistry.getServiceInstance(
            "EnvironmentSettingsAdminService", EnvironmentSettingsAdminService.class);
    }

    @Test
    public void settingsFromTemplateMasterDataAndTable() throws Exception
    {
        TestServer.start();
        logOn("admin");
        EnvironmentSettingsAdminServiceImpl admin = admin();
        // Every map the service passes to listeners is appended to told.
        settings().registerListener(told::add);
        Map<String, EnvironmentSetting> all = new HashMap<String, EnvironmentSetting>();
        // Flattens all groups into one map keyed "group.setting", which is the same form the
        // services take as parameter names.
        for (EnvironmentSettingGroup group : admin.getAllEnvironmentSettings().getGroups())
        {
            group.getSettings().forEach(s -> all.put(group.getName() + "." + s.getName(), s));
        }
        // from the template: modifiable at run time; from the environment master data: fixed
        assertTrue(all.get(TOMCAT_PATH).isRuntimeModifiable() && all.get(TOMCAT_PATH).isModifiable());
        assertEquals("node1", all.get("runtime.nodeid").getValue());
        assertFalse(all.get("runtime.language").isModifiable());

        // Saved so that the finally block can restore it, whatever assertion fails in between.
        String before = admin.getParameterValue(TOMCAT_PATH);
        try
        {
            // An empty result means that no change was deferred; the second test shows that the
            // key of a deferred change is returned instead.
            assertEquals(List.of(), admin.updateParameters(new HashMap<String, String>(Map.of(TOMCAT_PATH, "/tmp/tomcat-logs"))));
            assertEquals("/tmp/tomcat-logs", settings().getParameterValue(TOMCAT_PATH));
            // Exactly one notification arrives, and it carries only the key that changed.
            assertEquals(List.of(Map.of(TOMCAT_PATH, "/tmp/tomcat-logs")), told);
            // the change is stored: a new service instance reads it from the table
            EnvironmentSettingsServiceImpl reloaded = new EnvironmentSettingsServiceImpl();
            // A new instance loaded with a null configuration still sees the new value, so the
            // update reached table ORC_ENV_SETTINGS rather than only the running instance.
            reloaded.loadConfiguration(null);
            assertEquals("/tmp/tomcat-logs", reloaded.getParameterValue(TOMCAT_PATH));

            // export and import back; the settings that may not change are left out and named
            byte[] xml = admin.writeXMLExport(List.of("logging", "runtime"));
            // The exported bytes name both groups, in the order they were requested.
            assertEquals(List.of("logging", "runtime"), admin.getGroupNamesFromFile(new ByteArrayInputStream(xml)));
            // The value is changed after the export so that the import's effect shows: it must
            // bring back the exported value.
            admin.updateParameters(new HashMap<String, String>(Map.of(TOMCAT_PATH, "/tmp/other")));
            // readXMLImport returns the keys it refused; the list is sorted before the comparison
            // so the test does not depend on the returned order.
            List<String> refused = admin.readXMLImport(new ByteArrayInputStream(xml), List.of("logging", "runtime"));
            assertEquals(List.of("runtime.language", "runtime.nodeid"), refused.stream().sorted().toList());
            // Only the applied setting is recorded as last imported; the two refused runtime
            // settings are absent.
            assertEquals(Map.of(TOMCAT_PATH, "/tmp/tomcat-logs"), admin.getLastImportedParameters());
            assertEquals("/tmp/tomcat-logs", settings().getParameterValue(TOMCAT_PATH));
        }
        finally
        {
            // Restores the saved value through the plain service, so later tests and runs see the
            // original setting.
            settings().updateParameters(new HashMap<String, String>(Map.of(TOMCAT_PATH, before)));
        }
    }

    @Test
    public void typeChecksRefusalsAndPermissions() throws Exception
    {
        TestServer.start();
        EnvironmentSettingsService settings = settings();
        // A group with four parameters: count and period carry no type attribute and still report
        // INT and PERIOD below, while flag is declared BOOLEAN and id FIXED. The group has no
        // updateMode attribute, which is why its changes wait for the next start.
        String template = "<environmentSettings><group name=\"settingstest\">"
            + "<parameter name=\"count\" value=\"5\"/><parameter name=\"period\" value=\"10,SECOND\"/>"
            + "<parameter name=\"flag\" value=\"true\" type=\"BOOLEAN\"/><parameter name=\"id\" value=\"x\" type=\"FIXED\"/>"
            + "</group></environmentSettings>";
        try
        {
            settings.attachEnvironmentTemplate(new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)));
            settings.registerListener(told::add);
            assertEquals("INT", settings.getParameterType("settingstest.count"));
            assertEquals("PERIOD", settings.getParameterType("settingstest.period"));
            // An unknown key yields null rather than an exception.
            assertNull(settings.getParameterType("settingstest.unknown"));

            // Both wrong values go in one call, and the message names both of them, so validation
            // collects every error before it throws.
            TechnicalException wrongType = assertThrows(TechnicalException.class, () -> settings.updateParameters(
                new HashMap<String, String>(Map.of("settingstest.count", "five", "settingstest.flag", "yes"))));
            assertTrue(wrongType.getMessage().contains("settingstest.count has the invalid value five, expected a value of type INT"));
            assertTrue(wrongType.getMessage().contains("settingstest.flag has the invalid value yes"));
            // A batch that holds a fixed parameter is refused as a whole: the valid period change
            // in the same call is not applied either, as the next assertion shows.
            TechnicalException fixed = assertThrows(TechnicalException.class, () -> settings.updateParameters(
                new HashMap<String, String>(Map.of("settingstest.id", "y", "settingstest.period", "2,DAY"))));
            assertTrue(fixed.getMessage().contains("Parameter settingstest.id is not modifiable"));
            assertEquals("10,SECOND", settings.getParameterValue("settingstest.period"));

            // a group without updateMode="RUNTIME" takes the change at the next start; no listener is told
            assertEquals(List.of("settingstest.count"), settings.updateParameters(new HashMap<String, String>(Map.of("settingstest.count", "7"))));
            // The deferred value of count is accepted and returned, but reading still gives the
            // template value 5, and listeners stay silent.
            assertEquals("5", settings.getParameterValue("settingstest.count"));
            assertTrue(told.isEmpty());

            // a reader may read, not write; without a logon nothing is allowed
            logOn("monitor");
            // The monitor user may read a value but not update or import, and both refusals come
            // as OrchestraSecurityException.
            EnvironmentSettingsAdminServiceImpl admin = admin();
            assertEquals("5", admin.getParameterValue("settingstest.count"));
            assertThrows(OrchestraSecurityException.class,
                () -> admin.updateParameters(new HashMap<String, String>(Map.of("settingstest.count", "8"))));
            assertThrows(OrchestraSecurityException.class,
                () -> admin.readXMLImport(new ByteArrayInputStream(admin.writeXMLExport(List.of("settingstest"))), List.of("settingstest")));
            // With the principal removed, even reading all settings is refused.
            SecurityContext.freeSecurityContext();
            assertThrows(OrchestraSecurityException.class, admin::getAllEnvironmentSettings);
        }
        finally
        {
            // Deletes the rows this test left in ORC_ENV_SETTINGS for the settingstest group, such
            // as the deferred change of count.
            RuntimeDatabaseService db = ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
            Connection connection = db.getConnection("default");
            try (Statement stmt = connection.createStatement())
            {
                stmt.executeUpdate("DELETE FROM ORC_ENV_SETTINGS WHERE GROUP_NAME = 'settingstest'");
                // Pool connections do not auto-commit and are rolled back on release, so without
                // this commit the delete would be undone.
                connection.commit();
            }
            finally
            {
                db.releaseConnection(connection);
            }
        }
    }
}
