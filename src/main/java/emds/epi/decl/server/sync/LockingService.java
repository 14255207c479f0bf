package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

/**
 * Interface to a runtime central lock service.
 */
public interface LockingService extends LockingRequisition, Service {
	/**
	 * Name of the service.
	 */
	public final static String NAME = "LockingService";
	
	/**
	 * Starts to collect kernels to lock.
	 * 
	 * @param namespace The name of the namespace e.g. the scenario names or 'GLOBAL'
	 *   for all namespaces
	 * @param lockName The name of the preparing lock.
	 * @throws EpiBaseException Error in case of a double aquire of a lock.
	 */
	void prepareLock(String namespace, String lockName)
		throws EpiBaseException;
	
	/**
	 * Removes a previous created prepare info from the lock service.
	 * 
	 * @param namespace The name of the namespace e.g. the scenario names or 'GLOBAL'
	 *   for all namespaces
	 * @param lockName Name of the lock to remove.
	 * @throws EpiBaseException Error in case of a double release of a lock.
	 */
	void freeLock(String namespace, String lockName)
		throws EpiBaseException;
	
	/**
	 * Ensures that the active lock is valid. This method
	 * works only at lock timeout which is a table constant.
	 * This is called then before commit is executed.
	 * 
	 * @param lock Object witch identifies the lock to check.
	 * @throws EpiBaseException An exception object which 
	 *   encapsulates an error.
	 */
	void ensureLockState(Lock lock)
		throws EpiBaseException;
	
	/**
	 * Releases the lock. It should be called if one part of the services 
	 * why doing an abort call.
	 * 
	 * @param lock Runtime lock object to release. The
	 *    method doesn't throw an exception
	 */
	void releaseLock(Lock lock);
	
}
