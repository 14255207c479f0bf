package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.processengine.ProcessState;
import emds.epi.decl.server.processengine.monitor.data.ProcessOverviewInfo;

import java.util.List;
import java.util.Map;

/**
 * State codes do not follow the lifecycle order: running is 18, aborted 9, finished 3. Compare
 * against the constants, not by size.
 */
public interface ProcessKPIManager {
	
	/**
	 * Process instance is paused or the pause-state is not known
	 */
	final static int STATE_PAUSED = 2;
	/**
	 * Process instance is pending or in a warning state
	 */
	final static int STATE_WARNING = 10;
	/**
	 * Process instance is running
	 */
	final static int STATE_RUNNING = 18;
	/**
	 * Process instance has been finished
	 */
	final static int STATE_FINISHED = 3;
	/**
	 * Process instance has been aborted
	 */
	final static int STATE_ABORTED = 9;
	

	/**
	 * Updates the Processinfos with the given data.
	 * 
	 * @param processId Process which is updated.
	 */
	void onUpdateKPI(String processId, long aktNumeric, long aktString,
			long maxNumeric, long maxString, long plaesisNr)
			throws EpiBaseException;

	/**
	 * Clears an Process from the overview, because the process
	 * is removed from the node.
	 * 
	 * @param processId	Process which should no more considered.
	 */
	void onProcessRemovedFromNode(String processId) throws EpiBaseException;

	/**
	 * New Process is started, Insert new Process in the overview.
	 * 
	 * @param processId	Process which is started.
	 */
	void onProcessCreated(String processId) throws EpiBaseException;

	void onProcessRestarted(String processId, String nodeId) throws EpiBaseException;
	
	/**
	 * Sets the Process is started in the Overview.
	 * @param processId	ProcessIdentifier to execution
	 */
	void onStartExecution(String processId) throws EpiBaseException;

	
	void onNeedManualRecovery(String processId) throws EpiBaseException;

	/**
	 * Process has to recovered and is in error state.
	 * @param processId	Process to be skipped.
	 */
	void onSkipRescover(String processId) throws EpiBaseException;

	/**
	 * Marks the Process as finished.
	 * @param processId	ProcessId to finish.
	 */
	void onFinish(String processId) throws EpiBaseException;

	/**
	 * Clears the Process from the Overview Manager.
	 * 
	 * @param state	State of the process to clear.
	 */
	void onClearProcess(ProcessState state) throws EpiBaseException;

	/**
	 * Marks the Process as aborted.
	 * @param abortingProcess	Aborting Process
	 * @param abortCause	Cause of the aborting assumption
	 */
	void onAbort(String abortingProcess, String abortCause)
			throws EpiBaseException;
	
	/**
	 * Declared to throw only TechnicalException, not the broader EpiBaseException used by the
	 * other methods here.
	 */
	void freeScenarioInfo(String scenarioID)
			throws TechnicalException ;
	
	void initializeKPIAll() throws EpiBaseException;
	
	/**
	 * Returns nothing, so any result reaches the caller only through the passed map.
	 */
	public void getOverallKPIs(
			Map<String, ProcessOverviewInfo> scenarios)
			throws EpiBaseException;

	/**
	 * Returns the KPIs for a given scenario of the current node.
	 * @param scenario	SceanrioId to retrieve the KPIs for.
	 */
	public ProcessOverviewInfo getKPIForScenario(String scenario)
		      throws EpiBaseException;

	public List<ProcessOverviewInfo> getAllAvailableKPI() throws EpiBaseException;

	/**Retrieves the accumulated information of all scenarios which are running on this node.	
	 */
	public ProcessOverviewInfo getOverallForNode() throws EpiBaseException; 

	

	
	
	
	/**
	 * Retrieves the current state of an Process
	 * @param refProcess	ProcessReference to the Process
	 * @return	ProcessState of the Process
	 */
	public ProcessState getCurrentState(String refProcess) throws EpiBaseException;
	
	
}
