package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * Creates and frees the resources held by a ResourcePool. T is the configuration handed to every
 * creation.
 */
public interface ResourceFactory<ResourceType,T> {
	/**
	 * create a new Resource of the managed resource type
	 * @param configuration the configuration information
	 * @param startup if the creation is a startup creation or an extraneous creation
	 * @return new Resource of the required Type
	 * @throws EpiBaseException 
	 */
	ResourceType createResource(T configuration,boolean startup) throws EpiBaseException;
	/**
	 * release a resource
	 * @param resource resource to be released
	 */
	void freeResource(ResourceType resource);
	
}
