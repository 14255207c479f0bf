package emds.epi.decl.server.security;

import emds.epi.decl.server.baseservices.ServiceRegistry;

/**
 * This is a factory class to get the security service. It is used when a server
 * context is available. In a client context you should use a service bean to
 * get the service.
 */
public class SecurityServiceFactory {

	/**
	 * Retrieves the security service instance. This method works only, if we are
	 * in a server context where services are available.
	 * 
	 * @return Instance of the {@link SecurityService}.
	 */
	public static SecurityService getSecurityService() {
		// Lookup is by the service name and interface. This only works in a server context where
		// the registry holds the services; client code should use a service bean instead.
		return (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
	}
}
