package emds.epi.decl.service;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.wsdl.BindingType;

import java.util.List;

/**
 * Counterpart of Endpoint for PortImpl. supportedTypes is protected and receives the subclass's
 * shared static array, so it must not be written to.
 */
public class EndpointImpl {

	/**
	 * @see emds.util.wsdl.BindingType
	 */
	protected BindingType[] supportedTypes;
	
	public EndpointImpl(BindingType[] supportedTypes) {
		this.supportedTypes = supportedTypes;
	}
	
	/**
	 * Adds the named references of this endpoint to the given list of named references. By default this method does nothing but may be overridden if the Endpoint implementation references other configuration objects.
	 * 
	 * @param scenario a process scenario reader
	 * @param referenceList
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {}	
}
