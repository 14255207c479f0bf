package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource Pool class with the dummy implementation: resource is never pooled,
 * it is always created once new acquisition is requested
 *
 * @param <ResourceType> type of the provided resource
 * @param <T>            configuration bean the resources are created from
 */
public class DirectResourcePoolImpl<ResourceType, T> implements ResourcePool<ResourceType, T> {

	// Configuration the resources are created from
	private volatile T baseElement;

	private volatile ResourceFactory<ResourceType, T> resourceManager;

	private volatile boolean isClosed = false;


	/**
	 * Every resource is created from the configuration given here; initialize never replaces it.
	 */
	public DirectResourcePoolImpl(ResourceFactory<ResourceType, T> resourceManager, T baseElement) {

		this.resourceManager = resourceManager;
		this.baseElement = baseElement;
	}


	@Override
	public void initialize(int size, T baseElement) throws EpiBaseException {
		// Nothing to initialize, resources are not pooled
	}


	@Override
	public T getConfiguration() {

		return baseElement;
	}

	@Override
	public void setExpiration(long expirationTime) {

		// Do nothing.
	}

	@Override
	public void checkResourceExpiration() {

		// Do nothing.
	}

	@Override
	public void reset() {

		// Do nothing.
	}

	/**
	 * Nothing is tracked, so a fresh empty list is returned on each call.
	 */
	@Override
	public List<ResourceType> getAll() {

		// This is empty list
		return new ArrayList<ResourceType>();
	}

	@Override
	public void enableAutomaticCreation() {

		// Does nothing...
	}


	@Override
	public void disableAutomaticCreation() {

		// Does nothing...
	}

	@Override
	public ResourceType aquireResource() throws EpiBaseException {

		return aquireResource(0L);
	}

	/**
	 * waitInMillis is ignored: a new resource is created on every call, so acquisition never
	 * waits.
	 */
	@Override
	public ResourceType aquireResource(long waitInMillis) throws EpiBaseException {

		if (isClosed) {
			// Pool is closed cannot perform any operation
			throw new TechnicalException("Resourcepool is closed", false);
		}
		return resourceManager.createResource(baseElement, false);
	}

	/**
	 * Release is still accepted after close, so resources handed out earlier can be freed.
	 */
	@Override
	public void releaseResource(ResourceType resource) {

		// Resources are not pooled, so they are freed directly
		resourceManager.freeResource(resource);
	}

	/**
	 * Closing only blocks further acquisitions; resources already handed out are not freed here.
	 */
	@Override
	public void close() {

		isClosed = true;
	}

}
