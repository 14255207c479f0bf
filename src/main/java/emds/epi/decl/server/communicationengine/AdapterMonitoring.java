/*
 * Declares the client-facing adapter service, registered under NAME. Each operation is exported
 * through ExportServiceMethod. There are two kinds of operation: scenario-wide ones that activate,
 * deactivate or list adapters for a ScenarioIdentifier, and per-adapter ones that address one
 * adapter by cluster node, scenario and a reference string. The role constants are plain names
 * kept with the service; their dotted or undotted spelling is part of the value.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.communicationengine.data.AdapterInfo;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Interface to be called by clients to activate, deactivate and monitor adapters
 * 
 */
public interface AdapterMonitoring extends Service {

	/**
	 * Service name under which this interface is registered; it differs from the AdapterFramework
	 * name.
	 */
	public static final String NAME = "AdapterMonitoring";

	/**
	 * constant for AdapterMonitor role
	 * 
	 */
	public static final String ROLE_ADAPTER_MONITOR = "AdapterMonitor";

	/**
	 * constant for AdapterManagement role
	 * 
	 */
	public static final String ROLE_ADAPTER_MANAGEMENT = "AdapterManagement";

	/**
	 * constant for Activate adapter role
	 *
	 */
	public static final String ROLE_ADAPTER_ACTIVATE = "Adapter.Activate";

	/**
	 * constant for Deactivate adapter role
	 *
	 */
	public static final String ROLE_ADAPTER_DEACTIVATE = "Adapter.Deactivate";

	/**
	 * The comma-separated parameterNames mirror the Java parameter names in order, so renaming or
	 * reordering a parameter means editing the annotation string too. The two booleans
	 * independently select the inbound and the outbound side.
	 */
	@ExportServiceMethod(parameterNames = "scenario,inbound,outbound")
	public void deActivateChannels(ScenarioIdentifier scenario, boolean inbound, boolean outbound)
			throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "scenario,inbound,outbound")
	public void activateChannels(ScenarioIdentifier scenario, boolean inbound, boolean outbound) throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "scenario")
	public List<AdapterInfo> getAdapterInfo(ScenarioIdentifier scenario) throws EpiBaseException;

	/**
	 * Per-adapter operations take the node as a String, and the adapter as a String reference
	 * rather than the Reference<Channel> used by AdapterFramework. A caller can therefore address
	 * an adapter on a node other than the one serving the call.
	 */
	@ExportServiceMethod(parameterNames = "clusterNode,scenarioID,reference")
	public AdapterState getAdapterState(String clusterNode, ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "clusterNode,scenarioID,reference")
	public void stopAdapter(String clusterNode, ScenarioIdentifier scenarioID, String reference) throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "clusterNode,scenarioID,reference")
	public void startAdapter(String clusterNode, ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException;

	@ExportServiceMethod(parameterNames = "clusterNode,scenarioID,reference")
	public void resetAdapterState(String clusterNode, ScenarioIdentifier scenarioID, String reference)
			throws EpiBaseException;

}
