package emds.epi.decl.modell.process;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;

/**
 * Repräsentiert eine Korrelation anhand der Eigenschaft einer Nachricht auf deren Nachrichtenkanal.
 */
public class MessageInterfaceCorrelation extends Correlation
{
	/**
	 * Referenz auf den Ursprung der Nachricht
	 */
	Reference<ServiceInterface> messageInterface;
	
	/**
	 * Name der Eigenschaft der korrelierenden Nachricht
	 */
	String messageProperty;
	
	/**
	 * Constructor
	 * @param condition Beschreibt die Bedingung für die Korrelation
	 */
  public MessageInterfaceCorrelation(Expression condition)
  {
  	// The condition is kept by Correlation.
  	super(condition);
  }

	/**
	 * @return the messageInterface
	 */
	public Reference<ServiceInterface> getMessageInterface() {
		return messageInterface;
	}

	/**
	 * @param messageInterface the messageInterface to set
	 */
	public void setMessageInterface(Reference<ServiceInterface> messageInterface) {
		this.messageInterface = messageInterface;
	}

	/**
	 * @return the messageProperty
	 */
	public String getMessageProperty() {
		return messageProperty;
	}
	
	/**
	 * @param messageProperty the messageProperty to set
	 */
	public void setMessageProperty(String messageProperty) {
		this.messageProperty = messageProperty;
	}
	
	/**
	 * Always null here; this correlation holds an interface reference in messageInterface, not a
	 * message type.
	 */
	public Reference<MessageType> getMessageType()
	{
		return null;
	}
}
