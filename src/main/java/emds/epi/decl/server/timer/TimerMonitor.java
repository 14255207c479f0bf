package emds.epi.decl.server.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.timer.monitor.data.TimingInfo;

import java.util.List;

/**
 * Interface definition for the timer monitor component
 * 
 */
public interface TimerMonitor {
	
	/**
	 * Get information about all registered timers
	 * 
	 * @param scenario the scenario to get all timers for
	 * @return a list of {@link TimingInfo} objects
	 * @throws EpiBaseException if the timings cannot be retrieved
	 */
	public List<TimingInfo> getRegisteredTimings(String scenario) throws EpiBaseException;

}
