/*
 * Accumulates timing statistics for one KPI name, with every update and snapshot guarded by a
 * ReentrantLock. Each finished execution adds the time elapsed since its start timestamp to the
 * totals, updates the minimum and maximum, and records the start time. getSnapShot copies the
 * fields under the lock and builds a CellKpiValue from them outside it. A separate reference count
 * is also kept under the same lock.
 */
package emds.epi.decl.server.cellcom;

import emds.epi.decl.server.cellcom.monitor.data.CellKpiValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class CellKeyPerformanceIndicator {
	
	private ReentrantLock lock = new ReentrantLock();
	private String kpiName;

	private long overallExecutionTime;
	private long invocations;
	private long maxExecutionTime;
	/**
	 * Starts at Long.MAX_VALUE so the first duration replaces it; a snapshot taken before any
	 * execution reports that value.
	 */
	private long minExecutionTime=Long.MAX_VALUE;
	private int referenceCount = 0;
	/**
	 * Stays -1 until the first execution; it holds the start time of the latest reported call.
	 */
	private long lastExecutionTime =-1;
	
	public CellKeyPerformanceIndicator(String kpiName) {
		this.kpiName = kpiName;
	}
	
	public String getKpiName() {
		return kpiName;
	}
	
	public void incrementReferenceCount(){
		lock.lock();
		referenceCount++;
		lock.unlock();
	}
	
	/**
	 * Returns true while the count is still above zero after the decrement.
	 */
	public boolean decrementReferenceCount(){
		boolean inUse = false;
		lock.lock();
		referenceCount--;
		inUse  = referenceCount > 0;
		lock.unlock();
		return inUse;
	}
	
	public boolean isUsed(){
		boolean inUse = false;
		lock.lock();
		inUse  = referenceCount > 0;
		lock.unlock();
		return inUse;
	}
	
	public void onExecutionFinished(long startTime){
		// The duration is measured here, so startTime must be a System.currentTimeMillis value
		// taken when the call began. For example, a start of 1000 with a current time of 1250 adds
		// 250 ms.
		long executionTime = System.currentTimeMillis() - startTime;
		lock.lock();
		lastExecutionTime = startTime;
		overallExecutionTime+=executionTime;
		invocations++;
		  
		if(executionTime> maxExecutionTime){
			maxExecutionTime = executionTime;
		}
		if(executionTime<minExecutionTime){
			minExecutionTime = executionTime;
		}
		lock.unlock();
	}
	
	public CellKpiValue getSnapShot(){
		CellKpiValue usage = new CellKpiValue();
		
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		
		long snapshotInvocations = 0;
		long snapshotOverallExecutionTime=0;
		long snapshotMaxExecutionTime=0;
		long snapshotMinExecutionTime=0;
		long lastExecutionTime =0;
		lock.lock();
		snapshotInvocations = invocations;
		snapshotOverallExecutionTime = overallExecutionTime;
		snapshotMaxExecutionTime = maxExecutionTime;
		snapshotMinExecutionTime =minExecutionTime;
		lastExecutionTime =this.lastExecutionTime;
		lock.unlock();
		
		usage.setCellKpiName(kpiName);
		// Integer division: 3 invocations totalling 100 ms give an average of 33. With no
		// invocations the average is -1.
		if(snapshotInvocations>0){
			usage.setAverageDuration(snapshotOverallExecutionTime / snapshotInvocations);
		}else{
			usage.setAverageDuration(-1);
		}
		usage.setInvocation(snapshotInvocations);
		usage.setOverallDuration(snapshotOverallExecutionTime);
		usage.setMaxExecutionTime(snapshotMaxExecutionTime);
		usage.setMinExecutionTime(snapshotMinExecutionTime);
		usage.setLastExecutionTime(format.format(new Date(lastExecutionTime)));
		
		return usage;
	}
	
	/**
	 * Read without the lock; the profiler's pruning sort uses this value.
	 */
	public long getLastExecutionTime(){
		return lastExecutionTime;
	}
}
