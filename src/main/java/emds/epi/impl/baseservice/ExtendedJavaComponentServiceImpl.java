/*
 * Loads and drives the Java extension components in the configured libExt directory through the
 * shared ComponentDirectoryFactory singleton. loadConfiguration creates that factory if no
 * instance exists yet and lets it initialize its lifecycle-managed components. It then installs
 * the session hook and hands each application package folder under libExt to the auto-deployment
 * service and the web app engine, when those services are registered. startup and shutdown first
 * release all sessions through the same hook and then signal the directory. Every result list the
 * directory returns is logged and raised as an error event. startup and shutdown call
 * getInstance() without a null check, so they rely on the factory having been initialized, as
 * loadConfiguration does.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ExtendedJavaComponentService;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.ManagedServiceBase;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.deployment.AutoDeploymentService;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.webapp.WebAppEngine;
import emds.epi.impl.serverstate.DeploymentManager;
import emds.util.EventHelper;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import sofxt.framework.api.ComponentDirectory;
import sofxt.framework.api.ComponentDirectoryFactory;
import sofxt.framework.api.ComponentDirectoryResult;
import sofxt.framework.api.ComponentException;
import sofxt.framework.api.session.SessionManager;
import sofxt.framework.hook.HookManager;

/**
 * Verwaltet die Liste aller Java Erweiterungskomponenten die im
 * {@code libExt} Verzeichnis abgelegt wurden.
 */
public class ExtendedJavaComponentServiceImpl extends ManagedServiceBase implements ExtendedJavaComponentService, ManagedService
{
    protected static final Logger logger = Logger.getLogger("emds.epi");
    
    /**
     * One hook instance is installed into SessionManager during loadConfiguration and is also used
     * by startup, shutdown and releaseSession, so all of them act on the same session bookkeeping.
     */
    private SessionHookImpl sessionHook = new SessionHookImpl();
    
    @Override
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        // Stays null when the libExt attribute is missing or empty; the factory is then
        // initialized with null, and the package folders below resolve relative to the working
        // directory.
        File extLibPath = null;
        String libExtPath = configurationElement.getAttribute("libExt");
        if (libExtPath != null && libExtPath.length() > 0)
        {
            extLibPath = new File(libExtPath);
        }
        
        // Initialization runs only while no factory instance exists; if one is already present,
        // the hook is not registered again and this configuration's libExt path is not applied to
        // it.
        if (ComponentDirectoryFactory.getInstance() == null)
        {
            HookManager.registerHook(DocumentBuilderFactory.class, OrchestraFactoryLoader.newXMLDocumentBuilderFactory());
            ComponentDirectoryFactory.initialize(extLibPath);
        }

        // This loader is used only to decide whether to log that the "general" package is absent;
        // nothing else reads it.
        ClassLoader classLoader  =ComponentDirectoryFactory.getInstance().getClassLoaderForApplicationPackage("general");
        if (classLoader == null)
        {
            logger.log(Level.INFO, "General application package not found in lib ext directory. Currently not available for orchestra.");
        }
        
        ComponentDirectory directory = ComponentDirectoryFactory.getInstance();

        // Komponente initialisieren (muessen ihren Status auswerten - z.B. ob Initialisierung erfolgreich war)
        List<ComponentDirectoryResult> result = directory.initializeLifeCylcManagedComponents();
        // Every returned entry is reported as an error, so an empty list logs nothing.
        notifyErrorMessagesToSystemEvents(result);
        
        SessionManager.setSessionHook(this.sessionHook);
        
        // if directory defined, search for plugin
        List<String> appPackges = directory.getApplicationPackages();
        // A null package list skips both registration loops.
        if (appPackges != null)
        {
            // Each service is optional: when the registry returns null for one, only that
            // service's loop is skipped.
            AutoDeploymentService autoDeploymentService = ServiceRegistry.getServiceInstance("AutoDeploymentService", AutoDeploymentService.class);
            if (autoDeploymentService != null)
            {
                for (String appPackage : appPackges)
                {
                    // With libExtPath null, File(String, String) treats appPackage as a path on
                    // its own.
                    autoDeploymentService.registerDirectory(new File(libExtPath,appPackage), false);
                }
            }
            
            WebAppEngine webAppEngine = ServiceRegistry.getServiceInstance("WebAppEngine", WebAppEngine.class);
            if (webAppEngine != null)
            {
                for (String appPackage : appPackges)
                {
                    ClassLoader appClassLoader = ComponentDirectoryFactory.getInstance().getClassLoaderForApplicationPackage(appPackage);
                    // The package's class loader is made the thread context loader only for the
                    // duration of the scan. The finally block restores the previous loader even
                    // when checkDirectoryForWebApps throws, so later code on this thread does not
                    // keep running with a package loader.
                    ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
                    try
                    {
                        Thread.currentThread().setContextClassLoader(appClassLoader);
                        webAppEngine.checkDirectoryForWebApps(appPackage, new File(libExtPath, appPackage), false);
                    }
                    finally 
                    {
                        Thread.currentThread().setContextClassLoader(currentClassLoader);
                    }
                }
            }
        }

    }
    
    /**
     * Turns each directory result into a log entry with its error cause and an ERROR event from
     * SERVER_LIFECYCLE, using "component: description" as the message for both.
     */
    private void notifyErrorMessagesToSystemEvents(List<ComponentDirectoryResult> result)
    {
        for (ComponentDirectoryResult entry : result)
        {
            LogHelper.logError(entry.getComponentName() + ": " + entry.getDescription(), entry.getErrorCause());                    
            EventHelper.notifyEvent(EventType.ERROR, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, entry.getComponentName() + ": " + entry.getDescription(), null,
                    EventHelper.createFromThrowable("Initialize service directory", entry.getErrorCause()));
        }
        
        
    }

    @Override
    public void releaseService()
    {
        
    }

        
    @Override
    public void startupContainer(DeploymentManager deploymentManager) throws EpiBaseException
    {
       super.startupContainer(deploymentManager);
    }

    @Override
    public void startup(DeploymentManager deploymentManager) throws EpiBaseException
    {
        super.startup(deploymentManager);
        try
        {
            // Sessions are released before the directory signals its components, in startup as
            // well as in shutdown.
            this.sessionHook.releaseAll();
            
            List<ComponentDirectoryResult> result =ComponentDirectoryFactory.getInstance().signalStartup(); 
            notifyErrorMessagesToSystemEvents(result);
        }
        catch (ComponentException e)
        {    
            // Only ComponentException is wrapped into a TechnicalException; runtime exceptions
            // propagate unwrapped.
            throw new TechnicalException("Error during startup of external components", e, true);
        }
    }

    @Override
    public void shutdown(DeploymentManager deploymentManager) throws EpiBaseException
    {
        super.shutdown(deploymentManager);        
        try
        {
            this.sessionHook.releaseAll();
            List<ComponentDirectoryResult> result =ComponentDirectoryFactory.getInstance().signalShutdown(); 
            notifyErrorMessagesToSystemEvents(result);
        }
        catch (ComponentException e)
        {    
            throw new TechnicalException("Error during startup of external components", e, true);
        }
    }
    
    @Override
    public void releaseSession(String sessionIdentifier)
    {
        // Delegates to the shared hook that SessionManager also holds.
        this.sessionHook.releaseSession(sessionIdentifier);
    }
}
