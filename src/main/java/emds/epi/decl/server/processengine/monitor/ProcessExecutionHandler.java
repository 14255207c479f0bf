/*
 * Receives execution updates keyed by a process id with a long time value. It also deletes stored
 * execution data that matches a filter list and reacts when a scenario is undeployed.
 */
package emds.epi.decl.server.processengine.monitor;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.monitor.data.ProcessExecutionData;

import java.util.List;

public interface ProcessExecutionHandler
{

	void updateProcessExecution(String processId, long time);
	
	void deleteProcessExecutionData(List<ProcessExecutionData> filterList) throws EpiBaseException;
	
	void onUndeployScenario(String scenarioId) throws EpiBaseException;
}
