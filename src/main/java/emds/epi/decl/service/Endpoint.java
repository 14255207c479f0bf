package emds.epi.decl.service;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.wsdl.BindingType;

import java.util.List;

/**
 * Base for configured endpoints. The supported types are fixed by the subclass constructor.
 */
public class Endpoint {

	/**
	 * The binding types this endpoint supports.
	 */
	private BindingType[] supportedTypes;
	
	public Endpoint(BindingType[] supportedTypes) {
		this.supportedTypes = supportedTypes;
	}
	
	/**
	 * Returns true if this endpoint supports the given binding, false otherwise.
	 * 
	 * @param requiredType
	 * @return whether this endpoint supports the given binding
	 */
	public boolean supportsBinding(BindingType requiredType) {
		// An empty array returns false. Each element's equals is called, so elements must not be
		// null.
		for (BindingType bindingType : supportedTypes) {
			if (bindingType.equals(requiredType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets an array of all bindings supported by this endpoint.
	 * 
	 * @return an array of all bindings supported by this endpoint
	 */
	public BindingType[] getSupportedBindings() {
		// Returns the array itself, not a copy. Subclasses pass their shared static
		// SUPPORTED_TYPES, so writing into it affects every instance of that subclass.
		return supportedTypes;
	}
	
	/**
	 * Adds the references of this endpoint to the given list of references. By default this method does nothing but may be overridden if the Endpoint implementation references other configuration objects.
	 * 
	 * @param scenario a process scenario reader
	 * @param referenceList
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {}
	

	/**
	 * Adds the named references of this endpoint to the given list of named references. By default this method does nothing but may be overridden if the Endpoint implementation references other configuration objects.
	 * 
	 * @param scenario a process scenario reader
	 * @param referenceList
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		
	}	
}
