package emds.epi.decl.service;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;

import java.util.List;

/**
 * Like Port, but holds an EndpointImpl.
 */
public class PortImpl {
	
	private String portName;
	private EndpointImpl endpointImpl;
	private Binding binding;
	public String getPortName() {
		return portName;
	}
	public void setPortName(String portName) {
		this.portName = portName;
	}
	public EndpointImpl getEndpointImpl() {
		return endpointImpl;
	}
	public void setEndpointImpl(EndpointImpl endpointImpl) {
		this.endpointImpl = endpointImpl;
	}
	public Binding getBinding() {
		return binding;
	}
	public void setBinding(Binding binding) {
		this.binding = binding;
	}

	/**
	 * Adds all named references, other than reference objects, of this object (and childs) to the given list
	 * @param scenario A processScenarioReader
	 * @param referenceList the list the named references are added to
	 */
	public void getNamedReferences(ProcessScenarioReader scenario,
			List<NamedReference<?>> referenceList) {
		// Requires endpointImpl to be set; there is no null check here. The binding is not
		// consulted.
		endpointImpl.getNamedReferences(scenario, referenceList);
		
	}
	
	
}
