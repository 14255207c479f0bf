package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.basedata.ScenarioIdentifier;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.monitor.LazyDataFilter;
import emds.epi.decl.server.baseservices.Service;
import emds.epi.decl.server.processengine.monitor.data.LazyMonitorProcessData;
import emds.epi.decl.server.processengine.monitor.data.LocalVariablesResult;
import emds.epi.decl.server.processengine.monitor.data.ProcessFilter;
import emds.epi.decl.server.processengine.monitor.data.ProcessIdentifier;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;
import emds.epi.decl.server.processengine.monitor.data.ProcessTokenInfo;
import emds.webservice.factory.ExportServiceMethod;

import java.util.List;

/**
 * Exported archive service. Each method carries the names its parameters are published under.
 */
public interface LongtimeArchiveMonitor extends Service 
{
	public final static String NAME = "LongtimeArchiveMonitor";
	/**
	 * Role names are plain strings. A renamed value no longer matches anything compared against
	 * the old string.
	 */
	public final static String ROLE_RESTART_PROCESS = "RestartProcess";
	public final static String ROLE_RECOMPUTE_LTA_STATISTIC = "Recompute.LTA.Statistic";
	
	/**
	 * parameterNames lists the exported names in the same order as the Java parameters. Keep both
	 * in step when adding, removing or reordering parameters.
	 */
	@ExportServiceMethod(parameterNames="filterObject,dataFilter,size,start")
	/**
	 * This method computes an object of type LazyMonitorProcessData which is to retrieve
	 * all processes which are associated to the desired BusinessKey which is specified
	 * by the associated ProcessFilter.
	 * 
	 * @param filterObject	Defining the ScenarioIdentifier, ProcessState and the BusinessKey
	 * @param dataFilter
	 * @param size
	 * @param start
	 * @return
	 * @throws EpiBaseException	If the call fails.
	 */
	public LazyMonitorProcessData getProcessInfosLazy(ProcessFilter filterObject,
			LazyDataFilter dataFilter,
			int size,
			int start) throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames="processID")
	/**
	 * Retrieves the token history of the implicit desired process which is defined by the
	 * given ProcessIdentifier.
	 * 
	 * @param processID
	 * @return
	 * @throws EpiBaseException
	 */
	public List<ProcessTokenInfo> getProcessTokenInfo(
		ProcessIdentifier processID) throws EpiBaseException;
	
	/**
	 * An empty parameterNames matches a method without parameters.
	 */
	@ExportServiceMethod(parameterNames="")
	/**
	 * This call computes the global occurence statistic over all defined Scenario idenifiers such
	 * that all committed runtime information is used.
	 * 
	 * @return
	 * @throws EpiBaseException
	 */
	public List<ProcessOverviewInfo> getCumulatedInfo() throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames="scenarios")
	/**
	 * This call computes the global occurence statistic over the desired defined Scenario identifiers
	 * such that all committed runtime information is used.
	 * 
	 * @param scenarios
	 * @return
	 * @throws EpiBaseException
	 */
	public List<ProcessOverviewInfo> getCumulatedInfoForScenarios(
			List<ScenarioIdentifier> scenarios) throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames="processIdentifier")
	/**
	 * This method restarts all processes which belong to the specified implicit processIdentifier.
	 * 
	 * @param processIdentifiers	Given ProcessIdentifier to restart data
	 * @throws EpiBaseException	If the call fails.
	 */
	public void restartPorcesses(List<ProcessIdentifier> processIdentifiers) throws EpiBaseException;

	@ExportServiceMethod(parameterNames="businessKey,value")
	/**
	 * Yields all known values of a particular Business Keys, either in the running processes or
	 * in the history.
	 * @param businessKey
	 * @return
	 * @throws EpiBaseException
	 */
	List<String> getAllBusinessKeyValues(String businessKey, String value) throws EpiBaseException;

	@ExportServiceMethod(parameterNames="scenarioID")
	/**
	 * Yields all known BusinessKeys of a Scenario 
	 * @param scenarioID
	 * @return
	 * @throws EpiBaseException
	 */
	List<String> getAllBusinessKeys(ScenarioIdentifier scenarioID) throws EpiBaseException;

	/**
	 * Returns the same LocalVariablesResult type that restartProcessInstance accepts, so a start
	 * state can be passed back for a restart.
	 */
	@ExportServiceMethod(parameterNames="processID")
	/**
	 * Retrieves a LocalVariablesResult which is to describes the token start state by the
	 * given ProcessIdentifier.
	 * 
	 * @param processID
	 * @return
	 * @throws EpiBaseException
	 */
	public LocalVariablesResult getProcessStartState(ProcessIdentifier processID)
			throws EpiBaseException;

	@ExportServiceMethod(parameterNames="processID,data")
	/**
	 * Restarts the process identified by the given ProcessIdentifier and the LocalVariable
	 * collection. At first the old process must be killed if it was not already terminated, after
	 * that a new process will be started with the specified localVariable collection.
	 * 
	 * @param processID
	 * @param localVars
	 * @throws EpiBaseException
	 */
	public void restartProcessInstance(ProcessIdentifier processID, LocalVariablesResult localVars )
			throws EpiBaseException;
	
	@ExportServiceMethod(parameterNames="")
	/**
	 * Deletes all information from the current Process Overview Table.
	 * This is a side call to regenerate the caught information with a more uniform and readable
	 * set of data (e.g. like a real historization)
	 * 
	 * @throws EpiBaseException
	 */
	public void rebuildProcessOverview() throws EpiBaseException;
}
