/*
 * Starts and stops the servlet container's core services, and takes and releases the license when
 * the web application is deployed and undeployed. On start it sets up logging, loads the service
 * registry from the classpath configuration, and starts the container and extension services under
 * the server security identity. It then configures the license node service from masterdata, opens
 * a session and waits briefly for authentication before starting the runtime. On stop it stops the
 * server lifecycle, releases the license or stops reconnecting, releases all services and
 * deregisters JDBC drivers belonging to this class loader. The static servlet context is readable
 * only between the two callbacks.
 */
package emds.epi.impl.serverstate;

import de.ixvarex.licensemanager.commons.exception.LMException;
import de.ixvarex.licensemanager.node.service.LMNodeService;
import de.ixvarex.licensemanager.node.service.LMNodeServiceFactory;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.MasterdataService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventClient;
import emds.epi.decl.server.event.EventService;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.event.SystemEvent;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.impl.configuration.ServiceRegistryImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.util.EventHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContainerState implements ServletContextListener {
    private static Logger logger = Logger.getLogger("emds.runtime");

    static final String KEY_LM_NODE_MNGR_HOST     = "lm.node.manager.host";
    static final String KEY_LM_NODE_MNGR_PORT     = "lm.node.manager.port";
    static final String KEY_LM_NODE_MNGR_SSL_PORT = "lm.node.manager.ssl.port";
    static final String KEY_NLB_FILE              = "lm.node.nlb.file";
    
    /**
     * Set in contextInitialized and cleared in contextDestroyed, so getServletContext returns null
     * outside the deployed lifetime.
     */
    private static ServletContext servletContext;

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        servletContext = sce.getServletContext();
        
        // The classpath logging.properties is read only when the catalina.home system property is
        // absent; otherwise the existing logging setup is kept.
        if (System.getProperty("catalina.home") == null) {
            InputStream in = ContainerState.class.getClassLoader().getResourceAsStream("logging.properties");
            if (in != null) {
                try {
                    LogManager.getLogManager().readConfiguration(in);
                    in.close();
                    // Looked up again after readConfiguration so that the static field refers to
                    // the logger under the newly read settings.
                    logger = Logger.getLogger("emds.runtime");
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "failed to read logging.properties", e);
                }
            }
            else {
                logger.severe("failed to load logging.properties");
            }
        }
        
        // Used only for the log line; the same path is given as a literal to getResourceAsStream
        // below.
        String config = "config/orchestra_configuration.xml";
        logger.info("====== Orchestra ================================================");
        logger.info("  Starting core services");
        logger.info("  Configuration: " + config);

        ClassLoader containerClassLoader = ContainerState.class.getClassLoader();
        InputStream configDataStream = containerClassLoader.getResourceAsStream("config/orchestra_configuration.xml");
        ServiceRegistryImpl serviceRegistry = new ServiceRegistryImpl();
        
        try
        {
            serviceRegistry.loadServices(configDataStream);
            // Services are started under the server identity; it is released by
            // freeSecurityContext at the end of the method.
            SecurityContext.assignAndImpersonateServer();
            serviceRegistry.startUpContainer();
            serviceRegistry.loadExtensionServices();
            logger.info("base services initialized");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize orchestra", e);
            // Rethrowing stops the listener's startup, so the license steps below never run when
            // the core services fail.
            throw new RuntimeException("Failed to initialize orchestra", e);
        }
        finally {
            // The configuration stream is closed whether loading succeeded or threw.
            ResourceHelper.close(configDataStream);
        }

        //
        // license management
        //
        LMNodeService lmNodeService = LMNodeServiceFactory.getLMNodeService();

        try {
            lmNodeService.setProperties(getLicenseManagerConfiguration());

            LicenseManagerObserver observer = LicenseManagerObserver.getInstance();
            lmNodeService.requestSessionStart(observer);
            // Waits at most 5000 ms for the authentication callback; the wait ends the same way on
            // timeout, so startupRuntime is called whether or not a license arrived.
            observer.waitForLicense(5000);
            
            serviceRegistry.startupRuntime();
        }
        catch (Exception e) {
        	String message  = "failed to acquire license"; 
            logger.log(Level.SEVERE, "failed to acquire license", e);
            
            EventService eventService   = (EventService) ServiceRegistry.getServiceInstance("EventEngine", EventService.class);
			EventClient eventClient     = eventService.getEventClient();
  	        ErrorContext errorContext   = EventHelper.createFromThrowable("license manager", e);
			eventClient.publishEventEnforced(new SystemEvent(EventType.ERROR, EventSource.SECURITY, EventAction.UNDEFINED, message, null, errorContext));
        }
        SecurityContext.freeSecurityContext();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        servletContext = null;
        // Shutdown runs under the server identity, which is freed at the end of the method.
        SecurityContext.assignAndImpersonateServer();
       
        logger.info("====== Orchestra ================================================");
        logger.info("  Stopping core services");
        
        ServiceRegistryImpl serviceRegistry = (ServiceRegistryImpl)ServiceRegistry.getInstance();
    	ServerLifecycle state=(ServerLifecycle)ServiceRegistry.getServiceInstance("ServerLifecycle", ServerLifecycle.class);
    	try 
    	{
        	// Errors while stopping are swallowed so that license release, service release and
        	// driver cleanup below still run.
        	if (state!=null) state.stopServer(null);
		} 
    	catch (EpiBaseException e) 
    	{
		}

        // Release the license if held, otherwise stop any running reconnect attempt
        LicenseManagerObserver observer = LicenseManagerObserver.getInstance();
        // isLicensed also logs a warning when the last heartbeat is missing or older than 60
        // seconds.
        if (observer.isLicensed()) {
            releaseLicense();
        }
        else {
        	observer.stopReconnector();
        }
        
        serviceRegistry.releaseAll();
       
        releaseLooseDbDrivers();
        
        logger.info("  Done");
        logger.info("====== Orchestra ================================================");
        
        SecurityContext.freeSecurityContext();
    }

    /**
     * Ensure that database drivers loaded by Orchestra's class loader are de-registered.
     */
    private void releaseLooseDbDrivers()
    {
        try {
            // The thread's context class loader is taken as the application's class loader for the
            // ownership test below.
            ClassLoader myCl = Thread.currentThread().getContextClassLoader();

            Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers != null && drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();

                ClassLoader driverCl = driver.getClass().getClassLoader();
                // A driver is deregistered when its class was loaded by that loader or by a loader
                // whose parent is that loader; all others are only logged.
                if (driver != null && (driverCl == myCl || driverCl.getParent() == myCl)) {
                    try {
                        String msg = String.format("Deregistering JDBC driver \"%s\"", driver);
                        logger.warning(msg);
                        DriverManager.deregisterDriver(driver);
                    }
                    catch (SQLException ex) {
                        String msg = String.format("Error deregistering JDBC driver \"%s\": \"%s\", ", driver, ex);
                        logger.severe(msg);
                    }
                }
                else {
                    String msg = String.format("Not deregistering JDBC driver \"%s\" as it does not belong to Orchestra's ClassLoader (%s)", driver, driverCl);
                    logger.info(msg);
                }
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failed to de-register drivers", t);
        }
    }
    
    public static ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Builds the license node properties from the masterdata group "licenseManager"; without that
     * group the returned Properties is empty.
     */
    public static Properties getLicenseManagerConfiguration() throws LMException, EpiBaseException {
        MasterdataService configData = (MasterdataService)ServiceRegistry.getServiceInstance("MasterdataService", MasterdataService.class);
        Properties lmProps = new Properties();
        
        if(configData.containsGroup("licenseManager")) {
            Map<String, String> params = configData.getGroup("licenseManager");
            // Properties is a Hashtable, so a key missing from the group gives a null value and
            // setProperty throws NullPointerException.
            lmProps.setProperty(KEY_LM_NODE_MNGR_HOST, params.get(KEY_LM_NODE_MNGR_HOST));
            lmProps.setProperty(KEY_LM_NODE_MNGR_PORT, params.get(KEY_LM_NODE_MNGR_PORT));
            lmProps.setProperty(KEY_LM_NODE_MNGR_SSL_PORT, params.get(KEY_LM_NODE_MNGR_SSL_PORT));
            
            URL url = ContainerState.class.getClassLoader().getResource("config/licenses");
            if (url!=null) {
            	// Only "%20" is decoded from the URL path, for example
            	// "/opt/my%20app/config/licenses" becomes "/opt/my app/config/licenses"; other
            	// escapes stay as they are.
            	String licensesDirPath = url.getPath().replace("%20", " ");
	            File keyFile = new File(licensesDirPath, params.get(KEY_NLB_FILE));
	
	            // The file entry is set only when the config/licenses directory is found on the
	            // classpath, and it is resolved to an absolute path inside that directory.
	            lmProps.setProperty(KEY_NLB_FILE, keyFile.getAbsolutePath());
            }
        }
        return lmProps;
    }

    /**
     * Stops the license session; every error is logged and none is passed to the caller.
     */
    public static void releaseLicense() {
        try {
            LMNodeService lmNodeService = LMNodeServiceFactory.getLMNodeService();
            lmNodeService.stopSession();
        }
        catch (LMException lme) {
            logger.log(Level.SEVERE, "failed to release license", lme);
        }
        catch (Throwable t) {
            logger.log(Level.SEVERE, "failed to release license", t);
        }
    }
}
