/*
 * Data holder for the SOAP-specific part of one operation binding. It keeps the SOAP action,
 * style, input and output bodies and header lists, faults, and flags for HTTP headers,
 * attachments, MTOM and any-header elements. SOAPConstants and SOAPHelper fill and convert its
 * header lists. Only its headers add entries to a scenario's reference collection.
 */
package emds.util.wsdl;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public class SOAPMethodBinding implements MethodBindingSpecific {
	
	private String soapAction;

	private String style;

	private SOAPBody input;

	/**
	 * Null when the operation has no input side. After import, the entries are OrchestraSOAPHeader
	 * objects.
	 */
	private List<SOAPHeader> inputHeader;

	/**
	 * When set, SOAPHelper adds an input parameter named httpHeader.
	 */
	private boolean provideHttpHeaders;

	private SOAPBody output;

	/**
	 * When set, SOAPHelper adds an output parameter named httpHeader.
	 */
	private boolean recordHttpHeaders;

	private List<SOAPHeader> outputHeader;

	private List<SOAPBody> fault;
	
	/**
	 * When set, SOAPHelper adds an in/out message-list parameter for attachments.
	 */
	private boolean useAttachments;

	private boolean enforceMTOM;

	private boolean allowAnyHeaderElement;
	
	/**
	 * Each header appends its own references to the shared list, and null header lists are
	 * skipped.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		if (inputHeader != null) {
			for (SOAPHeader header : inputHeader) {
				header.getReferenceElements(scenario, referenceList);
			}
		}
		if (outputHeader != null) {
			for (SOAPHeader header : outputHeader) {
				header.getReferenceElements(scenario, referenceList);
			}
		}
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public SOAPBody getInput() {
		return input;
	}

	public void setInput(SOAPBody input) {
		this.input = input;
	}

	public SOAPBody getOutput() {
		return output;
	}

	public void setOutput(SOAPBody output) {
		this.output = output;
	}

	public List<SOAPBody> getFault() {
		return fault;
	}

	public void setFault(List<SOAPBody> fault) {
		this.fault = fault;
	}

	public List<SOAPHeader> getInputHeader() {
		return inputHeader;
	}

	public void setInputHeader(List<SOAPHeader> inputHeader) {
		this.inputHeader = inputHeader;
	}

	public List<SOAPHeader> getOutputHeader() {
		return outputHeader;
	}

	public void setOutputHeader(List<SOAPHeader> outputHeader) {
		this.outputHeader = outputHeader;
	}

	public boolean isUseAttachments() {
		return useAttachments;
	}

	public void setUseAttachments(boolean useAttachements) {
		this.useAttachments = useAttachements;
	}
	
	/**
	 * An update that is not SOAP is returned as is, replacing this object. A SOAP update is copied
	 * field by field into this instance, sharing its lists and bodies rather than copying them.
	 * useAttachments and enforceMTOM keep their current values.
	 */
	@Override
	public MethodBindingSpecific updateMethodBindingSpecific(MethodBindingSpecific update) {
		if (!(update instanceof SOAPMethodBinding))
			return update;
		SOAPMethodBinding soapUpdate = (SOAPMethodBinding)update;
		soapAction = soapUpdate.soapAction;
		style = soapUpdate.style;
		input = soapUpdate.input;
		inputHeader = soapUpdate.inputHeader;
		output = soapUpdate.output; 
		outputHeader = soapUpdate.outputHeader; 
		fault = soapUpdate.fault;
		recordHttpHeaders = soapUpdate.isRecordHttpHeaders();
		provideHttpHeaders = soapUpdate.isProvideHttpHeaders();
		allowAnyHeaderElement = soapUpdate.isAllowAnyHeaderElement();
		return this;
	}

	public boolean isProvideHttpHeaders() {
		return provideHttpHeaders;
	}

	public void setProvideHttpHeaders(boolean provideHttpHeaders) {
		this.provideHttpHeaders = provideHttpHeaders;
	}

	public boolean isRecordHttpHeaders() {
		return recordHttpHeaders;
	}

	public void setRecordHttpHeaders(boolean recordMimeHeaders) {
		this.recordHttpHeaders = recordMimeHeaders;
	}

	public boolean isEnforceMTOM() {
		return enforceMTOM;
	}

	public void setEnforceMTOM(boolean enforceMTOM) {
		this.enforceMTOM = enforceMTOM;
	}

	public boolean isAllowAnyHeaderElement() {
		return allowAnyHeaderElement;
	}

	public void setAllowAnyHeaderElement(boolean allowAnyHeaderElement) {
		this.allowAnyHeaderElement = allowAnyHeaderElement;
	}
}
