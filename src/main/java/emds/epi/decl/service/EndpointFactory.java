package emds.epi.decl.service;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.LocalizedStringRepository;

import java.net.MalformedURLException;
import java.net.URL;

public class EndpointFactory {
	
	/**
	 * Creates an endpoint for an orchestra-service. 
	 * 
	 * @param namespace namespace definition of the service
	 * @param name name of service
	 * @return the orchestra-endpoint
	 */
	public static DynamicOrchestraEndpoint createOrchestraEndpoint(String namespace, String name) {
		return new DynamicOrchestraEndpoint(namespace, name);
	}
	
	/**
	 * Creates an endpoint for an SOAP-service. 
	 * 
	 * @param url the URL of the service
	 * @return the soap-endpoint
	 * @throws EpiBaseException when the url is malformed
	 */
	public static DynamicSoapEndpoint createSOAPEndpoint(String url) throws EpiBaseException {
		// The URL constructor checks only the syntax; no connection is opened.
		try {
			return new DynamicSoapEndpoint(new URL(url));
		} catch (MalformedURLException e) {
			// The MalformedURLException is kept as the cause, and the message comes from the
			// localized string repository.
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.failed_to_create_dynamic_endpoint_from_url"), e);
		}
	}
	
	/**
	 * Creates a dynamic Java endpoint for the specified component instance 
	 * @param instanceName a component instance name
	 * @return the endpoint
	 */
	public static DynamicEndpoint createDynamicJavaEndpoint(String instanceName) {
		// Declared as the base type DynamicEndpoint, so callers need a cast for type-specific
		// access.
		return new DynamicJavaEndpoint(instanceName);
	}
	
}
