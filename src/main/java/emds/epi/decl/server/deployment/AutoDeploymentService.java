package emds.epi.decl.server.deployment;

import emds.epi.decl.server.baseservices.Service;

import java.io.File;

/**
 * Public interface of the file based deployment service.
 * The service registers a directory to be observed and
 * checks regularly for changes on a timer basis.
 * 
 * 
 */
public interface AutoDeploymentService extends Service {
	
	/**
	 * Name under which this service is known; it equals the interface's simple name.
	 */
	public static final String NAME = "AutoDeploymentService";
	
	/**
	 * Register a directory to be observed by the deployment service
	 * @param directory the directory to be registered
	 * @param recursive iff paths should be observed recursively.
	 */
	public void registerDirectory(File directory, boolean recursive);
}
