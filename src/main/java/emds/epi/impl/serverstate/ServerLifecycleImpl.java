/*
 * Starts and stops the runtime on this node, and reports the state of the node, the server and
 * each scenario. startServer and stopServer share one operation lock and the mode flag, so only
 * one of them runs at a time, and each checks mode first. A start gets a license and starts
 * persistence. It then installs every scenario, sends one global STARTUP and activates every
 * scenario, routing each step through the ServerStateManager. loadConfiguration registers this
 * object with that manager as a general state listener. notifyServerAction turns the scenario
 * actions it receives into per-scenario flags once their transaction commits.
 */
package emds.epi.impl.serverstate;

import com.jezhumble.javasysmon.JavaSysMon;
import com.jezhumble.javasysmon.MemoryStats;

import de.ixvarex.licensemanager.node.service.LMNodeService;
import de.ixvarex.licensemanager.node.service.LMNodeServiceFactory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioInfo;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ManagedService;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServerStateManager;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.cluster.ClusterService;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.queuing.QueueConstants;
import emds.epi.decl.server.queuing.QueueFactory;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.state.ScenarioLifecycleState;
import emds.epi.decl.server.state.ServerLifecycle;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.decl.server.state.data.ServerDetailData;
import emds.epi.decl.server.state.data.ServerInfo;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.ContextExec;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.ResourceCleanupThread;
import emds.util.collection.ConcurrentHashMapEmptyKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

/**
 * Implementing ServerActionListener is what lets loadConfiguration register this instance, so
 * scenario actions reach notifyServerAction.
 */
public class ServerLifecycleImpl implements ServerLifecycle,ServerActionListener
{
	/**
	 * Progress messages below are logged at SEVERE, so they still appear when this logger filters
	 * out lower levels.
	 */
	private static Logger logger = Logger.getLogger("emds.runtime");
	
	// 0 = stopped, 1 = running
	private int mode = 0;
	/**
	 * Written only inside synchronized blocks in lockOperationState and unlockOperationState. It
	 * stays true for the whole of a start or stop, so getServerState reports -1 during that time.
	 */
	private transient boolean operationInProgress = false;
	/**
	 * True from the moment stopServer has passed its mode check until its finally block runs.
	 */
	private transient boolean shutdownInProgress = false;
	/**
	 * Set only after licensing and persistence startup have succeeded. Reset in startServer's
	 * finally block whether or not the start worked.
	 */
	private transient boolean startupInProgress = false;
	/**
	 * Registers this lifecycle with the ServerStateManager. Without this call, INSTALL and
	 * ACTIVATE steps are not recorded in the per-scenario lifecycle map.
	 */
	public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {
		ServerStateManager stateManager = (ServerStateManager) ServiceRegistry.getServiceInstance("ServerStateManager",ServerStateManager.class);
		
		stateManager.registerGeneralStateListener(this);
	}

	public boolean isShutdownInProgress() {
		return shutdownInProgress;
	}

	public boolean isStartupInProgress() {
		return startupInProgress;
	}
	public boolean isRunning()
	{
		return mode == 1;
	}
	
	public boolean isStopped()
	{
		return mode == 0;
	}
	
	

	/**
	 * Reports the local mode whatever clusterNode is. For example, it returns -1 while a start
	 * runs and 1 after the start has succeeded.
	 */
	public int getServerState(String clusterNode)
	{
		// -1 signals that a start or stop operation is running
		if(operationInProgress)
			return -1;
		return mode;
	}
	
	/**
	 * Test-and-set under this object's monitor. A second concurrent start or stop fails at once
	 * with a TechnicalException instead of waiting. Each successful call must be paired with
	 * unlockOperationState in a finally block.
	 */
	private void lockOperationState() throws EpiBaseException
	{
		synchronized (this) {
			if(operationInProgress)
				throw new TechnicalException(LocalizedStringRepository.get("exception.currently_an_operation_is_in_progress._please_try_again_later"),true);
			operationInProgress =true;
		}
	}
	/**
	 * Called from the finally blocks of startServer and stopServer, so the lock is released on
	 * failure as well as on success.
	 */
	private void unlockOperationState()
	{
		synchronized (this) {
			operationInProgress =false;
		}
	
	}
	
	/**
	 * Steps run in a fixed order: license, persistence startup, install pass, global STARTUP,
	 * activation pass, then mode 1. One failing scenario is recorded and cleaned up without
	 * stopping the start. A failed cleanup, a failed STARTUP or a license failure aborts the start
	 * and leaves mode at 0.
	 */
	public void startServer(final String nodeID) throws EpiBaseException
	{
		// The permission is checked before the lock is taken, so a refused user never holds it.
		SecurityContext.checkUserPermission("Runtime.Start");
		lockOperationState();
		operationInProgress =true;
		final ServerStateManager stateManager =  (ServerStateManager) ServiceRegistry.getServiceInstance("ServerStateManager",ServerStateManager.class);
		// One DeploymentManager is shared by every process call of this start.
		final DeploymentManager deploymentManager = new DeploymentManager();
		final HashMap<String, Object> propsx = new HashMap<String, Object>();
		final PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",PersistenceService.class);	
		final QueueFactory queueFactory = (QueueFactory) ServiceRegistry.getServiceInstance("QueueEngine",QueueFactory.class);

		try
		{
			
			// Checked inside the try block, so the finally block still releases the lock when the
			// server is already running.
			if(mode == 1)
			{
				throw new TechnicalException(LocalizedStringRepository.get("exception.operation_not_allowed._server_is_currently_running!"),true);
			}
			
	    	EventHelper.notifyEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.startup_begin"), null, null);
	    	logger.log(Level.SEVERE,LocalizedStringRepository.get("runtime.startup_begin"));

	    	
	    	// When no license is held yet, a session start is requested with the observer as
	    	// callback. The code then waits up to 5000 ms, which is 5 seconds, before checking
	    	// again.
	    	LicenseManagerObserver observer = LicenseManagerObserver.getInstance();
	    	if(!observer.isLicensed())
	    	{
		    	try
		    	{
		    		LMNodeService lmNodeService = LMNodeServiceFactory.getLMNodeService();
			    	lmNodeService.requestSessionStart(observer);
			    	
			    	
			    	observer.waitForLicense(5000L);
			    	if(!observer.isLicensed())
			    	{
			    		throw new ConfigurationException(LocalizedStringRepository.get("error.runtime_is_not_licensed"));
			    	}
		    	}
		    	catch(Exception e)
		    	{
		    		// Also catches the not-licensed exception thrown just above. Every license
		    		// failure therefore reaches the caller as "failed to acquire license", with
		    		// the original exception as its cause.
		    		throw new ConfigurationException("failed to acquire license",e);
		    	}
	    	}
	    	
	    	// Persistence is started only when the service is a ManagedService; otherwise it is
	    	// used as it is.
	    	if(persistenceService instanceof ManagedService)
	    		((ManagedService)persistenceService).startup(deploymentManager);
	
	    	startupInProgress = true;
	    	
	    	
	    	EventHelper.notifyEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.install_subsystems"), null, null);
	    	logger.log(Level.SEVERE,LocalizedStringRepository.get("runtime.install_subsystems"));
	
	    	
	    	// First pass: each active scenario is installed, and each inactive one has its global
	    	// topic paused for all groups. Each scenario runs through executeWithoutException,
	    	// which hands back the exception, or null, instead of throwing it.
	    	for( final ScenarioInfo scenario: persistenceService.getScenarios())
	    	{
	    		final ScenarioInfo scenarioToStart = scenario;
	    		Exception result = RuntimeContext.executeWithoutException(new ContextExec()
	  	    	{
					public void executeMethod() throws EpiBaseException
					{
						HashMap<String, Object> propsx = new HashMap<String, Object>();
						if(scenarioToStart.isActive())
						{
							logger.log(Level.SEVERE,"Installing scenario "+scenarioToStart.getName()+", "+scenarioToStart.getScenarioIdentifier());
							propsx.put("ProcessScenarioName", scenarioToStart.getScenarioIdentifier());
							stateManager.process("INSTALL", propsx, deploymentManager);
						}
						else
						{
							logger.log(Level.SEVERE,"Marking scenario as inactive "+scenarioToStart.getName()+", "+scenarioToStart.getScenarioIdentifier());
							queueFactory.pauseTopic(QueueConstants.getGlobalTopic(scenarioToStart.getScenarioIdentifier()), QueueFactory.GROUP_ALL);
						}
						boolean makeError = false;

						if(makeError)
						{
							makeError = false;
							throw new TechnicalException("SIMULasdf",true);
						}
					}
	  	    	});
	    		// A failed install is logged and recorded as a startup error on that scenario, and
	    		// the loop moves on to the next scenario.
	    		if(result != null)
	    		{
	    			EventHelper.logException(EventType.ERROR, EventSource.UNDEFINED, EventAction.UNDEFINED, "Activation of scenario failed "+scenarioToStart.getName()+". Suspending it due to error",EventHelper.createScenarioContext("Startup"),EventHelper.createFromThrowable("Startup", result));
	    			setScenarioErrorOnStartup(scenarioToStart.getScenarioIdentifier(),"Failed to install scenario on startup."+result.getMessage());
	    		}
	    		
	  	    	// a failed scenario is uninstalled again and its queues are paused
	  	    	Exception resultOfQueueStart = RuntimeContext.executeWithoutException(new ContextExec()
	  	    	{
					public void executeMethod() throws EpiBaseException
					{
						// Here result is the install failure captured above, so after a successful
						// install this block does nothing.
						if(result != null)
						{
							HashMap<String, Object> propsx = new HashMap<String, Object>();
							propsx.put("DEACTIVATE_ON_STARTUP_ERROR", "");
							propsx.put("ProcessScenarioName", scenarioToStart.getScenarioIdentifier());
							stateManager.process("UNINSTALL", propsx, deploymentManager);
			    			queueFactory.pauseTopic(QueueConstants.getGlobalTopic(scenarioToStart.getScenarioIdentifier()), QueueFactory.GROUP_ALL);
			    		}
					}
	  	    	});
	  	    	// If uninstalling or pausing a failed scenario itself fails, the whole start is
	  	    	// aborted. The outer catch then rethrows the exception as it is or wraps it.
	  	    	if(resultOfQueueStart != null)
	  	    	{
	    			EventHelper.logException(EventType.ERROR, EventSource.UNDEFINED, EventAction.UNDEFINED, "Setting of queue state failed at server start ",EventHelper.createScenarioContext("Startup"),EventHelper.createFromThrowable("Startup", resultOfQueueStart));
	  	    		throw resultOfQueueStart;
	  	    	}
	    	}
	    	
	    	// STARTUP is sent only after every scenario has gone through the install pass.
	    	logger.log(Level.SEVERE,"Sending startup signal to all listeners");
	  	 
	  	   Exception resultOfStartup = RuntimeContext.executeWithoutException(new ContextExec()
	  	    	{
					public void executeMethod() throws EpiBaseException
					{
						HashMap<String, Object> propsx = new HashMap<String, Object>();
			    		// The "ALL" key, with a null value, addresses the step to every listener
			    		// rather than to one scenario.
			    		propsx.put("ALL", null);
						stateManager.process("STARTUP", propsx, deploymentManager);
					}
	  	    	});
	  	   propsx.clear();
	  	    	// A failed STARTUP aborts the start before any scenario is activated, and mode
	  	    	// stays 0.
	  	    	if(resultOfStartup != null)
	  	    	{
		  	    	LogHelper.logError("Startup of orchestra failed",resultOfStartup);
	    			EventHelper.logException(EventType.ERROR, EventSource.UNDEFINED, EventAction.UNDEFINED, "Startup of orchestra runtime failed",EventHelper.createScenarioContext("Startup"),EventHelper.createFromThrowable("Startup", resultOfStartup));
	  	    		throw resultOfStartup;
	  	    	}
	    	
	    	
	    	EventHelper.notifyEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.activate_scenarios"), null, null);
	    	logger.log(Level.SEVERE,LocalizedStringRepository.get("runtime.activate_scenarios"));

	    	// Second pass: the same walk over all scenarios, now activating the active ones.
	    	// Inactive ones have their topics paused again.
	    	for( final ScenarioInfo scenario: persistenceService.getScenarios())
	    	{
	    		final ScenarioInfo scenarioToStart = scenario;
	    		Exception result = RuntimeContext.executeWithoutException(new ContextExec()
	  	    	{
					public void executeMethod() throws EpiBaseException
					{
						HashMap<String, Object> propsx = new HashMap<String, Object>();
						if(scenarioToStart.isActive())
						{
							logger.log(Level.SEVERE,"Activating scenario "+scenarioToStart.getName()+", "+scenarioToStart.getScenarioIdentifier());
							propsx.put("ProcessScenarioName", scenarioToStart.getScenarioIdentifier());
							stateManager.process("ACTIVATE_PROCESS_SCENARIO", propsx, deploymentManager);
						}
						else
						{
							logger.log(Level.SEVERE,"Marking scenario as inactive" +scenarioToStart.getName()+", "+scenarioToStart.getScenarioIdentifier());
							queueFactory.pauseTopic(QueueConstants.getGlobalTopic(scenarioToStart.getScenarioIdentifier()), QueueFactory.GROUP_ALL);
						}
						boolean makeError = false;

						if(makeError)
						{
							makeError = false;
							throw new TechnicalException("SIMULasdf",true);
						}
					}
	  	    	});
	    		// An activation failure is recorded the same way as an install failure. The
	    		// message text is the same as the one used for the install pass.
	    		if(result != null)
	    		{
	    			EventHelper.logException(EventType.ERROR, EventSource.UNDEFINED, EventAction.UNDEFINED, "Activation of scenario failed "+scenarioToStart.getName()+". Suspending it due to error",EventHelper.createScenarioContext("Startup"),EventHelper.createFromThrowable("Startup", result));
	    			setScenarioErrorOnStartup(scenarioToStart.getScenarioIdentifier(),"Failed to install scenario on startup."+result.getMessage());
	    		}
	    		
	  	    	// a failed scenario is deactivated, uninstalled and its queues are paused
	  	    	Exception resultOfQueueStart = RuntimeContext.executeWithoutException(new ContextExec()
	  	    	{
					public void executeMethod() throws EpiBaseException
					{
						// The DEACTIVATE_ON_STARTUP_ERROR key makes notifyServerAction skip
						// clearing the flags on deactivation. The error flag and message set just
						// above therefore survive once the transaction commits.
						if(result != null)
						{
							HashMap<String, Object> propsx = new HashMap<String, Object>();
							propsx.put("DEACTIVATE_ON_STARTUP_ERROR", "");
							propsx.put("ProcessScenarioName", scenarioToStart.getScenarioIdentifier());
							stateManager.process("DEACTIVATE_PROCESS_SCENARIO", propsx, deploymentManager);
							stateManager.process("UNINSTALL", propsx, deploymentManager);
			    			queueFactory.pauseTopic(QueueConstants.getGlobalTopic(scenarioToStart.getScenarioIdentifier()), QueueFactory.GROUP_ALL);
			    		}
					}
	  	    	});
	  	    	if(resultOfQueueStart != null)
	  	    	{
	    			EventHelper.logException(EventType.ERROR, EventSource.UNDEFINED, EventAction.UNDEFINED, "Setting of queue state failed at server start ",EventHelper.createScenarioContext("Startup"),EventHelper.createFromThrowable("Startup", resultOfQueueStart));
	  	    		throw resultOfQueueStart;
	  	    	}
	    	}
		    	
	    	// Reached only when no step threw, even if single scenarios failed and were suspended.
	    	// Every abort above leaves mode at 0.
	    	mode=1;
	
	    	EventHelper.notifyEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.startup_finish"), null, null);
	    	logger.log(Level.SEVERE,LocalizedStringRepository.get("runtime.startup_finish"));
		   	// A node without XML 1.1 support only gets a warning event; the start still counts as
		   	// successful.
		   	if(!BaseNodeData.isCapableOfXML11())
	    	{
		   		EventHelper.notifyEvent(EventType.WARNING, EventSource.MESSAGE_STORE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.xml_special_handling_disabled"), null, null);
	    	}

			
		} 
		catch (Throwable e) {

			// Catches Throwable, so errors are reported as well. An EpiBaseException is rethrown
			// unchanged; anything else is wrapped in a TechnicalException.
			LogHelper.logError("ServerStateImpl: startServer",e);
			if(e instanceof EpiBaseException)
				throw ((EpiBaseException)e);
			throw new TechnicalException(e,false);
		}
		finally
		{
			// Runs on every path, including the early failures on mode and license. This leaves
			// the lock free and the startup flag off.
			unlockOperationState();
			startupInProgress = false;
		}
		
	}
	
	/**
	 * Sends SHUTDOWN to all listeners, then UNINSTALL for every scenario, all in one runtime
	 * context. That context is committed only if every step succeeds.
	 */
	public void stopServer(String nodeID) throws EpiBaseException
	{
		
		SecurityContext.checkUserPermission("Runtime.Stop");
		lockOperationState();
		operationInProgress =true;
		RuntimeContextHandle contextHandle;

    		// Created before the try block so that commit, rollback and close all work on the same
    		// handle.
    		contextHandle = RuntimeContext.createContext(false);

		try 
		{
			// Inside the try block, so a stop on a stopped server still rolls back, closes the
			// context and releases the lock.
			if(mode == 0)
			{
				throw new TechnicalException(LocalizedStringRepository.get("exception.operation_not_allowed._server_is_currently_stopped!"),true);
			}
			
	    	EventHelper.notifyEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.shutdown_start"), null, null);
	    	logger.log(Level.SEVERE,LocalizedStringRepository.get("runtime.shutdown_start"));

	    	shutdownInProgress=true;
	    	
			final ServerStateManager stateManager =  (ServerStateManager) ServiceRegistry.getServiceInstance("ServerStateManager",ServerStateManager.class);
			final PersistenceService persistenceService = (PersistenceService) ServiceRegistry.getServiceInstance("PersistenceService",PersistenceService.class);
			final DeploymentManager deploymentManager = new DeploymentManager();

			// The map is reused for every call. The "ALL" key stays while ProcessScenarioName is
			// overwritten each time. For example, the second UNINSTALL receives {ALL=null,
			// ProcessScenarioName=<second id>}.
			HashMap<String, Object> propsx = new HashMap<String, Object>();

	    	propsx.put("ALL", null);
			stateManager.process("SHUTDOWN", propsx, deploymentManager);
			
			for( final ScenarioInfo scenario: persistenceService.getScenarios())
	    	{
				propsx.put("ProcessScenarioName", scenario.getScenarioIdentifier());
				stateManager.process("UNINSTALL", propsx, deploymentManager);
			}

			// The commit comes before the cleanup thread is shut down, so the uninstall changes
			// are committed first.
			contextHandle.commit();
			ResourceCleanupThread.shutdown();

	    	EventHelper.notifyEvent(EventType.INFO, EventSource.SERVER_LIFECYCLE, EventAction.UNDEFINED, LocalizedStringRepository.get("runtime.shutdown_end"), null, null);
	    	logger.log(Level.SEVERE,LocalizedStringRepository.get("runtime.shutdown_end"));
			// Only a full successful stop sets mode to 0. After a rollback, mode stays 1.
			mode=0;

			
		} catch (Exception e) {
			LogHelper.logError("ServerStateImple: stopServer",e);
			contextHandle.rollback();
			if(e instanceof EpiBaseException)
				throw ((EpiBaseException)e);
			throw new TechnicalException(e,false);
		}
		finally
		{
			contextHandle.close();
			unlockOperationState();
			shutdownInProgress=false;
		}
	}
	
	public void releaseService()
	{
		
	}
	


	/**
	 * Cluster membership and per-instance data come entirely from the ClusterService.
	 */
	public List<OrchestraInstance> getServerInstances() throws EpiBaseException
	{
		
		ClusterService clusterService=(ClusterService) ServiceRegistry.getServiceInstance("ClusterService",ClusterService.class);
		return clusterService.getServerInfo();
	}

	
	/**
	 * A null nodeID means the local node. Its info is built with placeholder figures, and its
	 * runtime state is taken from the registered ServerLifecycle, so -1 can appear during a start
	 * or stop. Any other ID is looked up through the cluster service.
	 */
	public OrchestraNodeInfo getNodeInfo(String nodeID) throws EpiBaseException {
		if(nodeID == null)
		{
			OrchestraNodeInfo info = new OrchestraNodeInfo(BaseNodeData.getNodeId(),
					0L, 0L, "Not available", 0,"ACTIVE");
			ServerLifecycle state =(ServerLifecycle) ServiceRegistry.getServiceInstance("ServerLifecycle",ServerLifecycle.class);
			info.setRuntimeState(state.getServerState(null));
			return info;
		}
		else
		{
			ClusterService clusterService =(ClusterService) ServiceRegistry.getServiceInstance("ClusterService",ClusterService.class);
			return clusterService.getServerInfo(nodeID);
		}
	}

	
	/**
	 * Builds a snapshot of JVM, operating system, environment and version data. Each text value
	 * passes through check, so missing values read "not available" instead of null.
	 */
	public ServerInfo getServerInfo() throws EpiBaseException {
		
		Properties systemProperties = System.getProperties();
		Properties orchestraProperties = getOrchestraProperties();
		Map<String, String> env = System.getenv();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
		String serverInfo = "N/A";
		JavaSysMon sysMon = new JavaSysMon();
		String osName = null;
		ServerInfo info = new ServerInfo();
		
		if(ContainerState.getServletContext() != null)
			serverInfo =ContainerState.getServletContext().getServerInfo();
		
		// The OS name falls back in order: management bean, then JavaSysMon, then the os.name
		// system property.
		osName = os.getName();
		osName = osName == null ? sysMon.osName() : osName; 
		osName = osName == null ? systemProperties.getProperty("os.name") : osName; 


		info.setClassPath(check( runtime.getClassPath()));

		MemoryUsage memUsage = memory.getHeapMemoryUsage();
		info.setJvmMaxMemory(memUsage.getMax());
		info.setJvmUsedMemory(memUsage.getUsed());
		// When JavaSysMon cannot report physical memory, both system memory fields are set to -1.
		MemoryStats phys = sysMon.physical();
		if(phys != null)
		{
			info.setSystemMaxMemory(phys.getTotalBytes());
			info.setSystemFreeMemory(phys.getFreeBytes());
		}
		else
		{
			info.setSystemMaxMemory(-1L);
			info.setSystemFreeMemory(-1L);
			
		}
		info.setUpTime(runtime.getUptime());
		info.setStartTime(new Date(runtime.getStartTime()));


		info.setOperatingSystem(check(osName));
		// These are Windows environment variable names. On systems that don't define them, the
		// fields read "not available".
		info.setComputerName(check(env.get("COMPUTERNAME")));
		info.setJavaVersion(check(systemProperties.getProperty("java.version")));
		info.setNumberOfProcessors(check(env.get("NUMBER_OF_PROCESSORS")));
		info.setOrchestraVersion(check(orchestraProperties.getProperty("version.number")));
		info.setProcessorIdentifier(check(env.get("PROCESSOR_IDENTIFIER")));
		info.setReleaseDate(check(orchestraProperties.getProperty("version.date")));
		info.setUserDomain(check(env.get("USERDOMAIN")));
		info.setUserName(check(env.get("USERNAME")));
		info.setApplicationServer(serverInfo);
	
		return info;
	}
	
	
	
	
	
	/**
	 * Maps null to the text "not available" and returns every other value unchanged.
	 */
	private  static String check(String val)
	{
		if(val == null)
			return "not available";
		return val;
	}


	/**
	 * An IOException while loading is logged, and the properties read so far are returned. When
	 * none were read, both version fields end up as "not available".
	 */
	private Properties getOrchestraProperties() {
		Properties props = new Properties();
		InputStream stream = ServerLifecycle.class.getResourceAsStream("/emds/epi/graph/EPIEditorVersion.properties");
		try
		{
			props.load(stream);
		}
		catch(IOException e)
		{
			LogHelper.logError("failed to get orchestra version properties", e);
		}
		return props;
	}


	/**
	 * Returns the same cluster-wide list as getServerInstances, whatever nodeId is.
	 */
	public List<OrchestraInstance> getServerInstancesForNode(String nodeId)
			throws EpiBaseException {
		return getServerInstances();
	}

	/**
	 * Packs config files, the runtime's log files, the application server's log files and a
	 * system-info entry into one in-memory zip. The system-info entry is built from the three
	 * strings the earlier steps return.
	 */
	public ServerDetailData getServerDetailData()
			throws EpiBaseException {
		SecurityContext.checkUserPermission("Serverinfo.Details");
		ByteArrayOutputStream resultOut = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(resultOut);
		try
		{
			String config =ServerDetailHandler.addConfigFiles(zip);
			String orchestra = ServerDetailHandler.addOrchestraLogFiles(zip);
			String tomcat = ServerDetailHandler.addTomcatLogFiles(zip);
			ServerDetailHandler.addSystemInfo(config,orchestra,tomcat,zip);
			// Closing finishes the zip, so the archive is complete before its bytes are read
			// below.
			zip.close();
		}
		catch(IOException e)
		{
			throw new TechnicalException(e,false);
		}
		return new ServerDetailData("application/zip", "systemInfo.zip", resultOut.size(), resultOut.toByteArray());
	}

	/**
	 * Unlike getServerState(String), this returns the raw mode and never -1.
	 */
	public int getServerState() {
		return mode;
	}

	/**
	 * Keyed by scenario identifier. Entries are created by getOrCreate, changed only after a
	 * commit in notifyServerAction or by setScenarioErrorOnStartup, and removed on UNDEPLOY.
	 */
	private ConcurrentMap<String, ScenarioLifecycleState> scenarioLifecycle =new ConcurrentHashMapEmptyKey<String, ScenarioLifecycleState>();
	
	/**
	 * An unknown scenario gets a new all-false state that is not stored, so reading never adds
	 * entries to the map.
	 */
	public ScenarioLifecycleState getScenarioLifeCycle(
			String scenarioIdentifier) {
		ScenarioLifecycleState lifecycle = scenarioLifecycle.get(scenarioIdentifier);
		if(lifecycle == null)
			return new ScenarioLifecycleState(scenarioIdentifier,false,false,false);
		
		return lifecycle;
	}

	/**
	 * putIfAbsent keeps a single state object when two threads create the same entry, and the get
	 * then returns that stored object.
	 */
	private ScenarioLifecycleState getOrCreate(String processScenario)
	{
		if(!scenarioLifecycle.containsKey(processScenario))
			scenarioLifecycle.putIfAbsent(processScenario, new ScenarioLifecycleState(processScenario,false,false,false));
		
		return scenarioLifecycle.get(processScenario);
	}
	/**
	 * Marks the scenario as failed at startup with a message. A later successful activation clears
	 * both, and so does a deactivation that is not due to a startup error.
	 */
	public void setScenarioErrorOnStartup(String scenarioID,String message)
	{
		ScenarioLifecycleState lifeCycleState = getOrCreate(scenarioID);
		lifeCycleState.setErrorOnStartup(true);
		lifeCycleState.setStartMessage(message);

	}

	/**
	 * Only scenario install, activation and deploy actions update the lifecycle map; all other
	 * actions are ignored.
	 */
	private boolean isInterestingAction(String action)
	{
		return action.equals("ACTIVATE_PROCESS_SCENARIO") 
				|| action.equals("DEACTIVATE_PROCESS_SCENARIO")
				|| action.equals("INSTALL")
				|| action.equals("UNINSTALL")
				|| action.equals("DEPLOY")
				|| action.equals("UNDEPLOY");
	}
	/**
	 * Registers a transaction member that applies the action's effect on a scenario's lifecycle
	 * flags when the surrounding context closes.
	 */
	@Override
	public void notifyServerAction(final String action, final Map<String, Object> details,DeploymentManager deploymentManager)
			throws EpiBaseException
	{
		if(!isInterestingAction(action))
			return;
		// Read now and captured by the member below, so the update uses this call's scenario even
		// though it runs later.
		final String processScenario = (String) details.get("ProcessScenarioName");
		// the lifecycle state is only updated once the surrounding transaction has committed
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter(){
			@Override
			public void close() {
				// Any other protocol state at close leaves the map untouched.
				if(super.getProtocollState() == 1)
				{
					ScenarioLifecycleState lifecycle = getOrCreate(processScenario);
					if(action.equals("ACTIVATE_PROCESS_SCENARIO") )
					{
						lifecycle.setActivated(true);
						lifecycle.setErrorOnStartup(false);
						lifecycle.setStartMessage(null);
					}
					else if(action.equals("DEACTIVATE_PROCESS_SCENARIO"))
					{
						// A deactivation during startup cleanup keeps the error flag and message,
						// so callers can still see why the scenario was suspended.
						if(!details.containsKey("DEACTIVATE_ON_STARTUP_ERROR"))
						{
							lifecycle.setErrorOnStartup(false);
							lifecycle.setStartMessage(null);
							lifecycle.setActivated(false);
						}
					}
					else if( action.equals("INSTALL"))
					{
						// Installing marks the scenario as installed and leaves its activation and
						// error flags as they are.
						lifecycle.setInstalled(true);
					}
					else if( action.equals("UNINSTALL"))
					{
						// Uninstalling clears only the installed flag, so activation and error
						// flags stay as they were.
						lifecycle.setInstalled(false);
					}
					else if( action.equals("DEPLOY"))
					{
					}
					else if( action.equals("UNDEPLOY"))
					{
						// Undeploying drops the entry entirely. getScenarioLifeCycle then returns
						// a fresh all-false state for that identifier.
						scenarioLifecycle.remove(processScenario);
					}
				}
			}
		});
		
	}

	
}
