package emds.epi.decl.service;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.wsdl.BindingSpecific;
import emds.util.wsdl.BindingType;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Binding of a service to a binding type, holding one MethodBinding per operation. A clone is
 * shallow, so the bindings list and bindingSpecific stay shared with the original.
 */
public class Binding implements Cloneable {

	/**
	 * @see emds.util.wsdl.BindingType
	 */
	private BindingType bindingType;
	private List<MethodBinding> bindings; 
	private QName name;
	
	private String description;
	
	private BindingSpecific bindingSpecific;

	/**
	 * Object.clone copies field references only, so changing the list of a clone also changes the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * @return Returns the bindingSpecific.
	 */
	public BindingSpecific getBindingSpecific() {
		return bindingSpecific;
	}

	/**
	 * @param bindingSpecific The bindingSpecific to set.
	 */
	public void setBindingSpecific(BindingSpecific bindingSpecific) {
		this.bindingSpecific = bindingSpecific;
	}

	/**
	 * @param bindingType The bindingType to set.
	 */
	public void setBindingType(BindingType bindingType) {
		this.bindingType = bindingType;
	}

	/**
	 * @return Returns the name.
	 */
	public QName getName() {
		return name;
	}

	/**
	 * @param name The name to set.
	 */
	public void setName(QName name) {
		this.name = name;
	}

	/**
	 * @return Returns the bindingType.
	 */
	public BindingType getBindingType() {
		return bindingType;
	}

	/**
	 * @return Returns the bindings.
	 */
	public List<MethodBinding> getBindings() {
		return bindings;
	}

	/**
	 * @param bindings The bindings to set.
	 */
	public void setBindings(List<MethodBinding> bindings) {
		this.bindings = bindings;
	}
	
	/**
	 * Returns the description (if any).
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description.
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Matches on the origin operation, not the service operation, and the first match wins. Gives
	 * null when no list is set or nothing matches.
	 */
	public MethodBinding getBinding(Reference<ServiceInterface> operation) {
		if (null == bindings) {
			return null;
		}
		for (MethodBinding binding : bindings) {
			if (binding.getOriginOperation().equals(operation)) {
				return binding;
			}
		}
		return null;
	}
	
	/**
	 * Each method binding appends its references in list order. A null list adds nothing.
	 */
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		if (null == bindings) {
			return;
		}
		for (MethodBinding binding : bindings) {
			binding.getReferenceElements(scenario, referenceList);
		}
	}
	
	/**
	 * Requires name and bindingType to be set; output is e.g. "{ns}Name - " followed by the type
	 * text.
	 */
	@Override
	public String toString() {
		return name.toString() + " - " + bindingType.toString();
	}
}
