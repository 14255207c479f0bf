package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.Duration;

/**
 * Service, which provides the well known service service object to aquire
 * synchronized lock objects. This interface can be used by components
 * on client and server side.
 */
public interface LockingRequisition {

	/**
	 * LockingService declares its own NAME field, which hides this one. Referenced through
	 * LockingService, NAME is "LockingService", not this value.
	 */
	String NAME = "LOCKINGREQUISITION";

	/**
	 * Namespace to pass to aquireLock, prepareLock or freeLock for a lock that spans all
	 * namespaces instead of a single scenario.
	 */
	public final static String GLOBAL_NAMESPACE = "GLOBAL";
	
	/**
	 * Creates a new lock instance. This instance should be used 
	 * till a lock and release call fails.
	 * 
	 * @param namespace The name of the namespace e.g. the scenario names or 'GLOBAL'
	 *   for all namespaces		
	 * @param lockName The name of the lock. It is not case sensitive.
	 * @param timeout Timeout of the request aquire request. Can be 
	 *   <code>null</code> if the caller want wait until the lock is aquired.
	 * @param exclusiveLock If <code>true</code> an exclusive lock will be 
	 *   aquired, otherwise a shared lock.
	 * @param rollbackAtError Only if <code>true</code> the transaction of 
	 *   the active thread is rolled back. So be careful to use it.
	 *   
	 * @return A reference to the underlying lock. The return value will never
	 *   be <code>null</code>.
	 * @throws EpiBaseException An exception if the transaction of the active
	 *   thread is rolled back.
	 */
	Lock aquireLock(String namespace, String lockName, 
			Duration timeout, boolean exclusiveLock, boolean rollbackAtError)
		throws EpiBaseException;
}
