package emds.epi.decl.server.state;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.state.data.OrchestraInstance;
import emds.epi.decl.server.state.data.OrchestraNodeInfo;
import emds.epi.decl.server.state.data.ServerDetailData;
import emds.epi.decl.server.state.data.ServerInfo;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Service for managing the lifecycle (start/stop) of an Orchestra instance. It
 * is called by the monitoring to manage the instances of a node.
 */
public interface ServerLifecycle extends Service {

	/**
	 * Registry name of the lifecycle service used by the monitoring.
	 */
	String NAME = "ServerLifecycle";
	
	/**
	 * Return values of getServerState. UNDEFINED (-1) covers a node whose state cannot be
	 * determined. Callers compare against these constants, so the numbers must stay stable.
	 */
	public final static int UNDEFINED = -1;
	public final static int STOPPED = 0;
	public final static int RUNNING = 1;

	/**
	 * Role name a user needs to see server details. It is compared by its exact string value, so
	 * it must match the configured role.
	 */
	public final static String ROLE_SERVER_DETAILS = "Serverinfo.Details";

	/**
	 * Role names for starting and stopping a runtime through startServer and stopServer. As with
	 * the details role, these are plain strings that must match the role configuration.
	 */
	public static final String ROLE_RUNTIME_START = "Runtime.Start";
	public static final String ROLE_RUNTIME_STOP = "Runtime.Stop";

	/**
	 * Starts the server instance of the given node.
	 * 
	 * @param nodeID
	 *            Identification of the node to start.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "nodeID ")
	public void startServer(String nodeID)
			throws EpiBaseException;

	/**
	 * Stops the server instance of the given node.
	 * 
	 * @param nodeID
	 *            Identification of the node to stop.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "nodeID")
	public void stopServer(String nodeID) throws EpiBaseException;

	/**
	 * Returns the state of the instance.
	 * 
	 * @param nodeID
	 *            Identification of the node to query.
	 * @return One of <code>RUNNING</code>, <code>STOPPED</code> or
	 *         <code>UNDEFINED</code>.
	 */
	@ExportServiceMethod(parameterNames = "nodeID ")
	public int getServerState(String nodeID);

	/**
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "")
	public List<OrchestraInstance> getServerInstances()
			throws EpiBaseException;

	/**
	 * 
	 * @param nodeId
	 * @return
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "nodeId")
	public List<OrchestraInstance> getServerInstancesForNode(String nodeId)
			throws EpiBaseException;

	/**
	 * Retrieves information about the target node.
	 * 
	 * @param nodeId
	 *            Identification of the node.
	 * @return The node or <code>null</code> if the node isn't available.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "nodeId")
	OrchestraNodeInfo getNodeInfo(String nodeId)
			throws EpiBaseException;

	/**
	 * Gets the general information about the Orchestra server.
	 * 
	 * @return The non <code>null</code> Orchestra information.
	 * @throws EpiBaseException
	 */
	@ExportServiceMethod(parameterNames = "")
	ServerInfo getServerInfo()
			throws EpiBaseException;
	
	/**
	 * Gets the general information about the running server.
	 * 
	 * @return The non <code>null</code> server details.
	 * @throws EpiBaseException
	 */
	ServerDetailData getServerDetailData()
			throws EpiBaseException;
	
	/**
	 * Note: This method is only supported for for a running server.
	 * 
	 * Returns the information whether the running server is in shutdown.
	 * 
	 * @return <code>true</code> if the server is shutdown.
	 */
	boolean isShutdownInProgress();
	
	/**
	 * Note: This method is only supported for for a running server.
	 * 
	 * Returns the information whether the running server is in startup.
	 * 
	 * @return <code>true</code> if the server is started.
	 */
	boolean isStartupInProgress();

	/**
	 * Queries if the server is not stopped.
	 * 
	 * @return <code>true</code> if the running.
	 */
	boolean isRunning();

	/**
	 * Queries if the server is stopped.
	 * 
	 * @return <code>true</code> if the stopped.
	 */
	boolean isStopped();
	
	/**
	 * Gets the installed state of the scenario.
	 * 
	 * @param scenIdentifier Identifier of the scenario.
	 * @return A not <code>null</code> lifecycle object which contains the information.
	 */
	ScenarioLifecycleState getScenarioLifeCycle(String scenIdentifier);
}
