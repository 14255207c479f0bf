package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 *
 * Extends simple deserialization with support for deserializing a list of messages
 * and depending on the mode between a page
 */
public interface ExtendedMessageDeSerializer extends MessageDeSerializer {


	/**
	 * Like createMessageFromStream, but it returns a list of messages and also receives the
	 * inbound stream steps.
	 */
	List<Message> readMessagesFromStream(InputStream stream, List<InboundStreamStep> inboundStreamSteps,
			Map<String, String> headers, boolean pageHook) throws EpiBaseException;

}
