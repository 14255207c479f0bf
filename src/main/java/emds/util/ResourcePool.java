package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.List;

/**
 * Bounded pool of reusable resources. Every instance taken by aquireResource goes back through
 * releaseResource. Idle instances may be freed once the expiration timeout passes. aquireResource
 * can return null when the pool is full, the wait ran out or on-demand creation is disabled, so
 * callers must check the result before use.
 */
public interface ResourcePool<ResourceType,T>
{
	/**
	 * Init the Resource Pool
	 * @param startInstances number of {@link ResourceType} Instances to create on start up
	 * @param resourceConfig configuration information needed to create a {@link ResourceType} Instance
	 * @throws EpiBaseException if the start {@link ResourceType} Instances could not be created
	 */
	void initialize(int startInstances, T resourceConfig) throws EpiBaseException;
	/**
	 * @return configuration used in the {@link ResourceFactory}
	 */
	T getConfiguration();
	/**
	 * @param resourceTimeout the resource timeout to set
	 */
	void setExpiration(long resourceTimeout);
	/**
	 * remove expired {@link ResourceType} Instances
	 */
	void checkResourceExpiration();
	/**
	 * release all {@link ResourceType} Instances
	 */
	void reset();
	/**
	 * release all {@link ResourceType} Instances and disable the ResourcePool
	 */
	void close();
	/**
	 * 
	 * @return all active and passive {@link ResourceType} Instances
	 */
	List<ResourceType> getAll();
	/**
	 * Allow creating new instances on demand.
	 */
	void enableAutomaticCreation();
	/**
	 * Disallow creating new instances on demand.
	 */
	void disableAutomaticCreation();
	/**
	 * Provides a {@link ResourceType} Instances. If the Pool is exhausted it try to allocates a new instance on demand.
	 * @return a initialized Instance
	 * @throws EpiBaseException if provisioning of the Instance failed
	 */
	ResourceType aquireResource() throws EpiBaseException;
	/**
	 * <p>Provides a {@link ResourceType} Instances. If the Pool is exhausted it try to allocates a new instance on demand.
	 * The Method waits the given amount of milliseconds to get a ready Instance.
	 * @param waitInMillis wait for the given amount of milliseconds to get an instance. 0 disables the waiting.
	 * @return a assigned Instance on success<br>
	 * 			<code>null</code> when no Instance was provided
	 * @throws EpiBaseException if provisioning of the Instance failed
	 */
	ResourceType aquireResource(long waitInMillis) throws EpiBaseException;
	/**
	 * return a Instances back to the pool
	 * @param resource
	 */
	void releaseResource(ResourceType resource);
}
