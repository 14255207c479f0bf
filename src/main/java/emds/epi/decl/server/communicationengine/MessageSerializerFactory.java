package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Factory for creating message serializers
 * 
 */
public interface MessageSerializerFactory {

	/**
	 * Creates a MessageDeSerializer object. The implementation class depends on
	 * the configuration.
	 * 
	 * @param adapterName
	 *            Name of the current adapter, used for logging
	 * 
	 * @param config
	 *            The configuration for the message processing
	 * @return The MessageDeSerializer object
	 * @throws EpiBaseException
	 *             if the content type is not supported.
	 */
	MessageDeSerializer createMessageDeSerializer(String adapterName, MessageSerializationConfig config) throws EpiBaseException;

	/**
	 * Same as createMessageDeSerializer but allows to ignore serializer errors because of non matching encoding, synchronization issues for the message type etc.
	 * of a message. In this case null is returned.
	 * @param adapterName
	 *            Name of the current adapter, used for logging
	 * 
	 * @param config
	 *            The configuration for the message processing
	 * @return The MessageDeSerializer object
	 * @throws EpiBaseException
	 */
	MessageDeSerializer createMessageDeSerializer(String adapterName, MessageSerializationConfig config, boolean ignoreSerializerErrors) throws EpiBaseException;


	/**
	 * Creates a MessageSerializer object. The implementation class depends on
	 * the configuration.
	 * 
	 * @param adapterName
	 *            Name of the current adapter, used for logging
	 * @param config
	 *            The configuration for the message processing
	 * @return The MessageSerializer object
	 * @throws EpiBaseException
	 *             if the content type is not supported.
	 */
	MessageSerializer createMessageSerializer(String adapterName, MessageSerializationConfig config) throws EpiBaseException;

	/**
	 * Creates a MessageSerializationConfig object. The implementation class
	 * depends on the configuration.
	 * 
	 * @param target
	 * @return
	 * @throws TechnicalException
	 */
	public MessageSerializationConfig createSerializationConfig(String target) throws TechnicalException;

}
