/*
 * Precondition that accepts a fired event only if its OPERATION_NAME variable matches the
 * configured operation and the message stored under the configured property has the configured
 * type. A null operation or a null type skips that check, so with both null every event passes.
 */
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.server.message.Message;

import javax.xml.namespace.QName;

public class MessageBasedCondition implements PreCondition {

	QName messageType;
	String messageProperty;
	String operationName;
	
	public MessageBasedCondition(
		QName messageType, String messageProperty, String operationName)
	{
		this.messageType = messageType;
		this.messageProperty = messageProperty;
		this.operationName = operationName;
	}
	
	/**
	 * Leaves operationName null, so only the message type is checked.
	 */
	public MessageBasedCondition(
			QName messageType, String messageProperty)
		{
			this.messageType = messageType;
			this.messageProperty = messageProperty;
		}

	public boolean checkPreCondition(FiredEvent firedEvent) {
		
		/*
		 * Check for the correct operation 
		 */
		if(this.operationName != null) {
			
			Object triggerVariable = firedEvent.getEventProperties().getVariable(
					"OPERATION_NAME");
			if(triggerVariable == null) {
				return false;
			}
			String triggerValue = triggerVariable.toString();
			
			// The operation name must match exactly, and a missing OPERATION_NAME variable rejects
			// the event.
			if(this.operationName.compareTo(triggerValue) != 0) {
				return false;
			}
		}
		
		/*
		 * Check that the message in the event has the type of the condition.
		 */
		if(this.messageType != null) {
			
			// The variable named by messageProperty must hold a Message, and if it is absent the
			// event is rejected.
			Message message = (Message) firedEvent.getEventProperties().
				getVariable(this.messageProperty);
			if(message == null) {
				return false;
			}

			QName msgType = message.getMessageType();
			
			return this.messageType.equals(msgType);
		}
		
		return true;
	}

}
