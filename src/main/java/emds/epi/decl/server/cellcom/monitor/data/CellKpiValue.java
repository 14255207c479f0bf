/*
 * Serializable holder for one named KPI's timing figures: call count, overall, average, maximum
 * and minimum duration as longs, and the last execution time as a string.
 */
package emds.epi.decl.server.cellcom.monitor.data;

import java.io.Serializable;

public class CellKpiValue implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The KPI name is the only field that tells entries apart; nothing here enforces uniqueness.
     */
    private String cellKpiName;
    private long invocation;
    private long overallDuration;
    /**
     * The average is stored, not computed, so nothing ties it to the other fields. For example,
     * 1200 overall over 4 invocations reads as 300 only if the caller sets 300.
     */
    private long averageDuration;
    private long maxExecutionTime;
    /**
     * Until it is set, the minimum is the long default of 0, which cannot be told apart from a
     * real 0 ms minimum.
     */
    private long minExecutionTime;
    /**
     * Because the value arrives already formatted, sorting or comparing it needs parsing.
     */
    private String lastExecutionTime; // as formated String value
    
	public String getCellKpiName() {
		return cellKpiName;
	}
	public void setCellKpiName(String cellKpiName) {
		this.cellKpiName = cellKpiName;
	}
	
	public long getInvocation() {
		return invocation;
	}
	public void setInvocation(long invocation) {
		this.invocation = invocation;
	}
	public long getOverallDuration() {
		return overallDuration;
	}
	public void setOverallDuration(long overallDuration) {
		this.overallDuration = overallDuration;
	}
	public long getAverageDuration() {
		return averageDuration;
	}
	public void setAverageDuration(long averageDuration) {
		this.averageDuration = averageDuration;
	}
	
	public long getMaxExecutionTime() {
		return maxExecutionTime;
	}
	public void setMaxExecutionTime(long maxExecutionTime) {
		this.maxExecutionTime = maxExecutionTime;
	}
	public long getMinExecutionTime() {
		return minExecutionTime;
	}
	public void setMinExecutionTime(long minExecutionTime) {
		this.minExecutionTime = minExecutionTime;
	}
	public String getLastExecutionTime() {
		return lastExecutionTime;
	}
	public void setLastExecutionTime(String lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}
}
