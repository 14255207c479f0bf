package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

/**
 * Represents Correlation between message and token by a property of the message
 */
public class MessageTypeCorrelation extends Correlation
{
	/**
	 * Together with messageProperty, names which property of which message type is correlated;
	 * both stay null until set.
	 */
	private Reference<MessageType> messageType;

	/**
	 * Name of the property of the correlated message.
	 */
	private String messageProperty;

	/**
	 * Constructor
	 * @param condition Description for the correlation condition.
	 */
	public MessageTypeCorrelation(Expression condition)
	{
		// The condition is kept by Correlation.
		super(condition);
	}

	/**
	 * @return the messageType
	 */
	public Reference<MessageType> getMessageType()
	{
		return messageType;
	}

	/**
	 * @param messageType the messageType to set
	 */
	public void setMessageType(Reference<MessageType> messageType)
	{
		this.messageType = messageType;
	}

	/**
	 * @return the messageProperty
	 */
	public String getMessageProperty()
	{
		return messageProperty;
	}

	/**
	 * @param messageProperty the messageProperty to set
	 */
	public void setMessageProperty(String messageProperty)
	{
		this.messageProperty = messageProperty;
	}

}
