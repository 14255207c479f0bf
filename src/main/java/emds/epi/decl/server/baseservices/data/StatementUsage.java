/*
 * Serializable value holder for usage statistics of one statement in a named pool. It holds the
 * invocation count plus total, average, maximum and minimum duration. The setters store values
 * exactly as given and no statistic is computed here.
 */
package emds.epi.decl.server.baseservices.data;

import java.io.Serializable;

public class StatementUsage implements  Serializable {

	private static final long serialVersionUID = 1L;
	private String statment;
	private long invocation;
	private long overallDuration;
	/**
	 * Set on its own; nothing in this class keeps it equal to overallDuration divided by
	 * invocation.
	 */
	private long averageDuration;
	private long maxExecutionTime;
	private long minExecutionTime;
	private String poolName;
	
	
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
	
	public String getPoolName() {
		return poolName;
	}
	
	public String getStatment() {
		return statment;
	}
	public void setStatment(String statment) {
		this.statment = statment;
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
	
	
	
	
}
