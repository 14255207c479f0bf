package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;

import java.io.OutputStream;
import java.util.Map;

/**
 * This message serializer translates a EpiDataContainer to a serialized string
 * It extends the basic interface to allow page by page handling of messages
 * 
 */
public interface ExtMessageSerializer extends MessageSerializer {

	/**
	 * Creates a message constructor for an existing stream
	 */
	public abstract MessageConstructor getMessageConstructor(OutputStream stream, Map<String, Object> context)
			throws EpiBaseException;

}
