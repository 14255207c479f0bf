package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * This message serializer translates a EpiDataContainer to a serialized string
 * 
 * 
 */
public interface MessageSerializer {

	/**
	 * Clears the state that getState reports. The pair lets adapter monitoring read and reset
	 * per-serializer details, such as the detail information of the owning adapter.
	 */
	public void resetState() throws EpiBaseException;

	/**
	 * Returns detail entries describing the current serializer state. The list is read through the
	 * adapter monitoring interfaces and can be cleared again with resetState.
	 */
	public List<AdapterDetailInfo> getState() throws EpiBaseException;

	/**
	 * Configures the serializer, must be called before the first call to
	 * serializeMessage is executed
	 * 
	 * @param adapterName
	 *            Name of the current adapter, for error messages
	 * @param config
	 *            The configuration settings
	 * @throws EpiBaseException
	 */
	public void configure(String adapterName, MessageSerializationConfig config) throws EpiBaseException;

	/**
	 * Serializes the active DataContainer in the message
	 * 
	 * The message should have a single active DataContainer in its body,
	 * otherwise an Exception is thrown
	 * @param message the message to serialize
	 * @param output the destination stream for the serialized message
	 * @param context additional information such as the current adapter context.  The adapter context
	 * is filled by each adapter and may be <code>null</code>
	 * @throws EpiBaseException
	 */
	public void serializeMessage(Message message, OutputStream output, Map<String, Object> context) throws EpiBaseException;
	
	/**
	 * Same as {@link #serializeMessage(Message, OutputStream, Map)} but provides
	 * additionally a possibility to send header information back to the caller.
	 * 
	 * @see #serializeMessage(Message, OutputStream, Map)
	 * @param callback allows to achieve header parameters. May be <code>null</code>...
	 * The behavior depends on implementation.
	 */
	public void serializeMessage(Message message, OutputStream output, Map<String, Object> context, HeaderCallback callback) throws EpiBaseException;

	/**
	 * Gets the content type of the data created by the serializer
	 * 
	 * @return
	 */
	public String getContentType();

	/**
	 * Gets the file ending for the data created by the serializer
	 * 
	 * @return
	 */
	public String getDefaultFileEnding();

	/**
	 * Returns the character set used for the serialization of data
	 * 
	 * @return
	 */
	public String getCharsetName();

	/**
	 * Gets if the output of the serializer is a binary stream
	 * 
	 * @return
	 */
	public boolean isBinary();

	/**
	 * Tells the serializer whether the output target was newly created. The flag has to be set
	 * before serializeMessage runs if the serializer is to act on it; this mirrors the
	 * createsNewObjectOnTarget argument of OutboundChannel.serveMethod.
	 */
	public abstract void setTargetIsCreatedNew(boolean newlyCreated);

}
