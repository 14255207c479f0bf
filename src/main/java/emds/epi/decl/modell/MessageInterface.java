/*
 * Extends a service interface with up to three message type references, for the request, the
 * response and the error message, each of which may be left null.
 */
package emds.epi.decl.modell;

public class MessageInterface  extends ServiceInterface {
	private Reference<MessageType> requestMessage;
	private Reference<MessageType> responseMessage;
	private Reference<MessageType> errorMessage;

	public MessageInterface(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	public Reference<MessageType> getRequestMessage() {
		return requestMessage;
	}

	public void setRequestMessage(Reference<MessageType> requestMessage) {
		this.requestMessage = requestMessage;
	}

	public Reference<MessageType> getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(Reference<MessageType> responseMessage) {
		this.responseMessage = responseMessage;
	}

	public Reference<MessageType> getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(Reference<MessageType> errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * The returned reference is typed as ServiceInterface, not MessageInterface.
	 */
	@Override
	public Reference<ServiceInterface> getReference() {
		return new Reference<ServiceInterface>(this);
	}
	/**
	 * Adds the inherited references first, then each message type reference that is set, in
	 * request, response, error order. Unset ones are skipped, so this class adds no nulls to the
	 * list.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, java.util.List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (requestMessage != null)
			referenceList.add(requestMessage);
		if (responseMessage != null)
			referenceList.add(responseMessage);
		if (errorMessage != null)
			referenceList.add(errorMessage);
	}
}
