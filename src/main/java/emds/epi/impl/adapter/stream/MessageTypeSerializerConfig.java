/*
 * Contract for serializer configs that refer to a message type. It covers getting and setting that
 * reference, collecting referenced elements through a scenario reader, and saying whether a
 * message type is required.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public interface MessageTypeSerializerConfig {

	public Reference<MessageType> getMsgTypeRef();
	public void setMsgTypeRef(Reference<MessageType> msgTypeRef);
	
	
	public void getReferenceElements(ProcessScenarioReader reader, List<Reference<?>> references);
	
	public boolean needsMessageType();
	
}
