package emds.epi.decl.service;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public class Port {

	private String name;
	private Endpoint endpoint;
	private Binding binding;
	
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the endpoint.
	 */
	public Endpoint getEndpoint() {
		return endpoint;
	}
	/**
	 * @param endpoint The endpoint to set.
	 */
	public void setEndpoint(Endpoint endpoint) {
		this.endpoint = endpoint;
	}
	/**
	 * @return Returns the binding.
	 */
	public Binding getBinding() {
		return binding;
	}
	/**
	 * @param binding The binding to set.
	 */
	public void setBinding(Binding binding) {
		this.binding = binding;
	}

	/**
	 * Adds all references of this object (and childs) to the given list
	 * @param scenario A processScenarioReader
	 * @param referenceList the list the references are added to
	 */
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		// Only the endpoint contributes. The binding's references are not collected here. A null
		// endpoint adds nothing.
		if (null != endpoint) {
			endpoint.getReferenceElements(scenario, referenceList);
		}
	}

	/**
	 * Adds all named references, other than reference objects, of this object (and childs) to the given list
	 * @param scenario A processScenarioReader
	 * @param referenceList the list the named references are added to
	 */
	public void getNamedReferences(ProcessScenarioReader scenario,
			List<NamedReference<?>> referenceList) {
		// Entirely delegated to the endpoint, whose default adds nothing.
		if (null != endpoint) {
			endpoint.getNamedReferences(scenario, referenceList);
		}
		
	}
}
