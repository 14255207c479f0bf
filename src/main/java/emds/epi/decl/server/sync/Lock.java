package emds.epi.decl.server.sync;

/**
 * Interface to a synchronization lock. This object is only valid as long
 * as the service Lock is active.
 */
public interface Lock {
 
	/**
	 * Queries if the lock is a global lock.
	 * 
	 * @return <code>true</code> if the lock is assigned to the hole system.
	 */
	boolean isGlobalLock();
	
	/**
	 * Get the name of the lock.
	 * @return name of the lock.
	 */
	String getLockName();

	/**
	 * Get the name of the scenario to which the lock is assigned. 
	 * This value is the internal scenario name, not the scenario identifier!
	 * If it is an general lock it contains an empty string.
	 * 
	 * @return name of the scenario to which the lock is assigned
	 */
	String getScenarioName();

	/**
	 * Queries if the lock is aquired in a exclusive mode or in a shared mode.
	 * 
	 * @return <code>true</code> if the lock is aquired in exclusive mode, 
	 * 	<code>false</code> if its shared.
	 */
	boolean isExclusiveLock();
}
