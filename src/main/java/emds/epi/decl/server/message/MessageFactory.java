package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Create and manage messages from a certain namespace.
 * A message factory provides access to all existing messages identified by their unique string identifier.
 * Custom activities who want to access activity related messages need a factory managing messages for their own namespace.
 */
public interface MessageFactory {

    /**
     * Creates a MessageBuilder implementing the specified interface.
     * A corresponding MessageBuilder implementation is created and the associated MessageProperties and MessageMetaData appended.
     * @param messageType selects the message type.
     * The namespace prefix has to be defined of the namespace name.
     * @param props additional property values assigned to the MessageBuilder.
     * @param interfaceType selects the type of interface to use for construction.
     * @param qos the quality of the message persistence
     * @return an instance implementing the specified interface.
     * @throws EpiBaseException if an exception occurs
     */
    public <T extends MessageBuilder> T getMessageBuilder(QName messageType, Map<String, String> props, Class<T> interfaceType, QualityOfService qos, boolean isSystem) throws EpiBaseException;

    /**
     * Return a specific builder interface for editing an imported message after it was loaded with <code>getMessageByReference</code>.
     * This allows direct access to the <code>Message</code> for modifying the message content.
     * @param msg the message to perform further modification on
     * @param builderClass the desired builder class interface to be used
     * @param readOnly if the message should be resealed after modification or not
     * @param lenient shall the builder just ignore all unexpected or unallowed (range/regxp) value assignments?
     * @return a specific instance of the builder
     */
    public <T extends MessageBuilder> T getBuilderForImport(Message msg, Class<T> builderClass, boolean readOnly, boolean lenient) throws EpiBaseException;

    /**
     * Return a Message object identified by it's reference name.
     * @param ident the identifier the message
     * @return a Message object
     */
    public Message getMessageByReference(String ident) throws EpiBaseException;

    /** Request the properties of a message. The properties are normally the combination of
     * the base properties bound to the message  plus the metadata (mostly
     * information just available for persistent messages related to the persistence options.
     * @return the properties known about this specific message instance
     */
    public MessageProperties getMessageProperties(String ident) throws EpiBaseException;

    /** Get the meta data object for a specific message instance. The additional information assigned
     * to this object depends on the message type.
     * @param msgName the name of the message
     */
    public MessageMetaData getMessageMetaData(String msgName) throws EpiBaseException;

    /** Acquire a new unique message name that is not in use by any of the applications.
     * Implementation details will depend on the message factory implementation.
     * @return a unique message identifier
     */
    public String getNewMessageIdentifier() throws EpiBaseException;
    
    /** Get the factory identifier prefix (or namespace prefix) serviced by this message factory.
     * @return a namespace prefix
     */
    public String getFactoryNamespacePrefix(); 

    /** Check if a message factory can create a message for the given message namespace.
     * @param messageType the name of the message
     * @param builderClass the builder class to select an implementation
     * @param qos the required quality of service 
     * @param persistent shall the builder read/write to persistent state
     * @return true if there is a message builder for this qos and persistent available.
     */
    public boolean isApplicable(QName messageType, Class<? extends MessageBuilder> builderClass, QualityOfService qos, boolean persistent);
    
    /** Ask the message factory if there is a message associated with the identifier.
     * @param ident the message identifier
     * @return true if a message is available
     * @throws EpiBaseException if an error occurs.
     */
    public boolean isMessageAvailable(String ident) throws EpiBaseException;
        
    /** Detect if a message is currently imported.
     * If a message is imported, the importing scenario can work on its own copy.
     * @param ident an identifier of a message
     * @return true if the message was imported
     */
    public boolean isMessageImported(String ident) throws EpiBaseException;
    
    /** Get the identifier of the imported stand-in message.
     * @param ident an identifier of a message that was imported
     * @return the identifier of the currently associated import message
     */
    public String getImportedMessageIdentifier(String ident) throws EpiBaseException;
    
    /** Delete a message from persistent storage and memory cache.
     * @param msgName the message identifier to delete
     */
    public void removeMessage(String msgName) throws EpiBaseException;
}
