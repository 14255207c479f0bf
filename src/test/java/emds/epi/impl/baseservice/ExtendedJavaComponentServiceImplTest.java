/*
 * Builds an application package at run time in a new subfolder of the configured libExt folder. It
 * compiles two component classes with the system Java compiler and writes a components.xml listing
 * them and a class that does not exist, plus a scenario archive. After rebuilding the component
 * directory and reloading the service, the test tracks the lifecycle calls through the system
 * property extapp.signals and reads failures from the newest error events. It also checks that
 * sessions stay per thread until released, and that auto deployment deploys and activates the
 * archive. Finally the scenario is removed and the package folder deleted.
 */
package emds.epi.impl.baseservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.server.baseservices.ExtendedJavaComponentService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.AutoDeploymentService;
import emds.epi.decl.server.deployment.DeploymentService;
import emds.epi.decl.server.deployment.data.DeploymentToken;
import emds.epi.decl.server.event.Event;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.impl.configuration.ParameterBasedConfigElement;
import emds.epi.impl.serverstate.LicensedRuntime;
import emds.epi.impl.serverstate.TestServer;
import emds.epi.impl.util.XMLHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sofxt.framework.api.ComponentDirectoryFactory;
import sofxt.framework.api.session.Session;
import sofxt.framework.api.session.SessionManager;

/**
 * The application packages of the configured libExt folder are loaded with their class loaders, get the
 * startup and shutdown signals (a failing component is reported and does not stop the others), their folders
 * go to auto deployment, and the session hook serves the sessions.
 */
public class ExtendedJavaComponentServiceImplTest
{
    /**
     * Each lifecycle method appends its step name to extapp.signals, followed by ";" only when the
     * thread's context class loader is the class's own loader. Expected strings like
     * "initialize;startup;" therefore prove that every call ran under the package's loader.
     */
    private static final String GOOD = "package extapp; public class Good {"
        + " public void initialize() { s(\"initialize\"); } public void startup() { s(\"startup\"); }"
        + " public void shutdown() { s(\"shutdown\"); }"
        + " static void s(String step) { boolean own = Thread.currentThread().getContextClassLoader() == Good.class.getClassLoader();"
        + " System.setProperty(\"extapp.signals\", System.getProperty(\"extapp.signals\", \"\") + step + (own ? \";\" : \"(foreign loader);\")); } }";

    /**
     * A component whose startup always throws; the later shutdown of Good shows that the runtime
     * continues after this failure.
     */
    private static final String BAD = "package extapp; public class Bad {"
        + " public void startup() { throw new IllegalStateException(\"extapp backend down\"); } }";

    /**
     * Holds the generated sources; JUnit deletes it, whereas the package folder lies outside it
     * and is deleted in the finally block.
     */
    @TempDir
    File tmp;

    @Test
    public void packagesAreLoadedSignalledAndAutoDeployed() throws Exception
    {
        TestServer.start();
        // The libExt attribute of this service element names the folder the service scans for
        // packages.
        Element config = serviceConfiguration(ExtendedJavaComponentService.NAME);
        // The nanoTime suffix gives each run its own folder name, and that name is also the
        // application package name used for class loader lookup and error texts.
        File app = new File(config.getAttribute("libExt"), "extapp-" + System.nanoTime());
        File src = new File(tmp, "src/extapp");
        src.mkdirs();
        Files.writeString(new File(src, "Good.java").toPath(), GOOD);
        Files.writeString(new File(src, "Bad.java").toPath(), BAD);
        // run returns 0 on success; the null streams fall back to the standard streams, and the
        // compiled classes go to the package's classes folder. getSystemJavaCompiler returns null
        // when no compiler is available, so the test needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d",
            new File(app, "classes").getPath(), new File(src, "Good.java").getPath(), new File(src, "Bad.java").getPath()));
        // Good, Missing and Bad in this order; Missing has no class, so its creation fails during
        // initialization.
        Files.writeString(new File(app, "components.xml").toPath(), "<components><component class=\"extapp.Good\"/>"
            + "<component class=\"extapp.Missing\"/><component class=\"extapp.Bad\"/></components>");
        UUID id = UUID.randomUUID();
        Files.write(new File(app, "extapp.psc").toPath(), LicensedRuntime.archive(tmp, "ExtApp", id, "extappdecl"));
        // Cleared so that the recorded signals start empty in this JVM.
        System.clearProperty("extapp.signals");
        try
        {
            // Stopped first, so that the later start delivers the startup signal to the newly
            // loaded components.
            LicensedRuntime.stop();
            // the program's configuration once more, with the package in the folder (the directory is built once per JVM)
            ComponentDirectoryFactory.initialize(app.getParentFile());
            // initialize takes the parent of the package folder, that is, the libExt folder, so
            // the directory is rebuilt with the new package in it.
            ExtendedJavaComponentServiceImpl service = (ExtendedJavaComponentServiceImpl) ServiceRegistry
                .getServiceInstance(ExtendedJavaComponentService.NAME, ExtendedJavaComponentService.class);
            // Loading the configuration creates the components and calls initialize on them;
            // startup does not follow yet.
            service.loadConfiguration(new ParameterBasedConfigElement(config));
            ClassLoader loader = ComponentDirectoryFactory.getInstance().getClassLoaderForApplicationPackage(app.getName());
            // Good is defined by the package's own loader, not by a parent loader.
            assertSame(loader, loader.loadClass("extapp.Good").getClassLoader());
            assertEquals("initialize;", System.getProperty("extapp.signals"));
            // The collected texts are the assertion message, so a failure shows the errors
            // actually recorded.
            assertTrue(lastErrors(2).contains("extapp.Missing: initialization failed"), lastErrors(2));

            // Only start delivers startup; the error text for Bad names it as folder name, slash,
            // class name.
            LicensedRuntime.start();
            assertEquals("initialize;startup;", System.getProperty("extapp.signals"));
            assertTrue(lastErrors(1).contains(app.getName() + "/extapp.Bad: startup failed"), lastErrors(1));

            // sessions: one per thread outside a process until released through the service
            Session session = SessionManager.getSessionHook().getOrCreateActiveSession();
            // Without a process, the same thread gets the same session until the service releases
            // it by identifier, after which a new one is created.
            assertSame(session, SessionManager.getSessionHook().getOrCreateActiveSession());
            service.releaseSession(session.getIdentifier());
            assertNotSame(session, SessionManager.getSessionHook().getOrCreateActiveSession());

            // the package folder was handed to auto deployment: its scenario archive is deployed and activated
            ((AutoDeploymentServiceImpl) ServiceRegistry.getServiceInstance(AutoDeploymentService.NAME,
                AutoDeploymentService.class)).checkAllDirectories();
            // checkAllDirectories scans at once, and the .ok file next to the archive marks a
            // successful deployment.
            assertTrue(new File(app, "extapp.psc.ok").isFile());
            DeploymentService deployment = ServiceRegistry.getServiceInstance("DeploymentService", DeploymentService.class);
            ScenarioIdentifier sid = new ScenarioIdentifier(id.toString());
            assertTrue(deployment.getScenarioInfo(sid).isActive());
            // The token guards deactivation and undeployment; it is freed in finally even if one
            // of the two calls throws, and both run so the scenario does not stay deployed for
            // other tests.
            DeploymentToken token = deployment.aquireDeploymentToken();
            try
            {
                deployment.deActivateScenario(sid, token);
                deployment.unDeployScenarioCallback(token, sid);
            }
            finally
            {
                deployment.freeDeploymentToken(token);
            }

            LicensedRuntime.stop();
            // stop appends shutdown, so Good is still shut down after Bad failed in startup.
            assertEquals("initialize;startup;shutdown;", System.getProperty("extapp.signals"));
        }
        finally
        {
            // Removes the package folder from libExt, which the TempDir cleanup would not reach.
            org.apache.commons.io.FileUtils.deleteDirectory(app);
        }
    }

    /** the descriptions of the last error events */
    private static String lastErrors(int count)
    {
        // Walks the event list from the newest entry back and keeps the descriptions of up to
        // count SystemEvents whose type equals the ERROR ordinal, each followed by a newline. The
        // result is newest first, and it is shorter, or empty, when fewer errors exist.
        EventServiceImpl events = (EventServiceImpl) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
        StringBuilder text = new StringBuilder();
        List<Event> all = events.getEvents();
        for (int i = all.size() - 1; i >= 0 && count > 0; i--)
        {
            if (all.get(i) instanceof SystemEvent && ((SystemEvent) all.get(i)).getEventType() == EventType.ERROR.ordinal())
            {
                text.append(((SystemEvent) all.get(i)).getDescription()).append('\n');
                count--;
            }
        }
        return text.toString();
    }

    /** the element of a service in the program's configuration */
    static Element serviceConfiguration(String name) throws Exception
    {
        // Parses the configuration file from the classpath and returns the first service element
        // whose name attribute matches; if none matches, an IllegalStateException names the
        // service.
        try (InputStream in = ExtendedJavaComponentServiceImplTest.class.getClassLoader()
            .getResourceAsStream("config/orchestra_configuration.xml"))
        {
            NodeList services = XMLHelper.getDocumentBuilder().parse(in).getElementsByTagName("service");
            for (int i = 0; i < services.getLength(); i++)
            {
                if (name.equals(((Element) services.item(i)).getAttribute("name")))
                {
                    return (Element) services.item(i);
                }
            }
        }
        throw new IllegalStateException("service " + name + " not configured");
    }
}
