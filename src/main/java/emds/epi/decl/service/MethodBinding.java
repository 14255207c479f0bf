package emds.epi.decl.service;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.wsdl.MethodBindingSpecific;

import java.util.List;

/**
 * One operation's mapping. The origin operation is the key Binding.getBinding searches by. A clone
 * is shallow, so references and protocollData are shared.
 */
public class MethodBinding implements Cloneable {

	/**
	 * Filled by setServiceOperation if still null, so it keeps the first service operation set.
	 */
	private Reference<ServiceInterface> originOperation;
	/** 
	 * The service operation
	 */
	private Reference<ServiceInterface> serviceOperation;
	private MethodBindingSpecific protocollData;
	
	/**
	 * Holds the service method signature which has been extended by an operator
	 */
	private transient ServiceInterface extendSignature;
	
	/**
	 * @return Returns the service operation.
	 */
	public Reference<ServiceInterface> getServiceOperation() {
		return serviceOperation;
	}
	
	/**
	 * Adds all references of this object (and childs) to the given list
	 * @param scenario A processScenarioReader
	 * @param referenceList the list the references are added to
	 */
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		// Appended in the fixed order origin, service, then protocol references. When origin and
		// service are the same reference, it is added twice.
		if (null != originOperation) {
			referenceList.add(originOperation);
		}
		if (null != serviceOperation) {
			referenceList.add(serviceOperation);
		}
		if (null != protocollData) {
			protocollData.getReferenceElements(scenario, referenceList);
		}
	}

	
	/**
	 * Sets the service operation; also used as origin operation if none is set yet.
	 * @param serviceOperation The service operation to set.
	 */
	public void setServiceOperation(Reference<ServiceInterface> serviceOperation) {
		this.serviceOperation = serviceOperation;
		// Only the first call sets the origin; later calls change only serviceOperation. To set a
		// different origin, call setOriginOperation afterwards.
		if (null == originOperation) {
			originOperation = serviceOperation;
		}
	}
	/**
	 * @return Returns the protocollData.
	 */
	public MethodBindingSpecific getProtocollData() {
		return protocollData;
	}
	/**
	 * @param protocollData The protocollData to set.
	 */
	public void setProtocollData(MethodBindingSpecific protocollData) {
		this.protocollData = protocollData;
	}
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public Reference<ServiceInterface> getOriginOperation() {
		return originOperation;
	}
	public void setOriginOperation(Reference<ServiceInterface> originOperation) {
		this.originOperation = originOperation;
	}
	public ServiceInterface getExtendSignature() {
		return extendSignature;
	}
	public void setExtendSignature(ServiceInterface extendSignature) {
		this.extendSignature = extendSignature;
	}
}
