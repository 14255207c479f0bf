package emds.epi.decl.service;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.type.Parameter;
import emds.util.wsdl.SOAPHeader;

import java.util.List;

public class OrchestraSOAPHeader extends SOAPHeader {

	private Parameter param;
	
	/**
	 * Adds all references of this object (and childs) to the given list
	 * @param scenario A processScenarioReader
	 * @param referenceList the list the references are added to
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		// call super method to get references of base class
		super.getReferenceElements(scenario, referenceList);
		
		// The base-class references come first; then the parameter's message type is added. A null
		// param or type adds nothing.
		if (null != param) {
			Reference<MessageType> typeRef = param.getMessageType();
			if (null != typeRef) {
				referenceList.add(typeRef);
			}
		}		
	}

	/**
	 * @return Returns the param.
	 */
	public Parameter getParam() {
		return param;
	}

	/**
	 * @param param The param to set.
	 */
	public void setParam(Parameter param) {
		this.param = param;
	}
	
	/**
	 * @return Returns the param name if set otherwise super.part
	 */
	@Override
	public String toString() {
		// Needs param's name when param is set; otherwise uses the base part, which may be null.
		return (null != param)?param.getName(): super.getPart();
	}
}
