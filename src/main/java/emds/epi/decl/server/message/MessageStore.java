package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.Service;

import java.util.Map;

import javax.xml.namespace.QName;

/** Interface to define a store for retrieving message factories.
 * A message store knows all active message factories and is responsible to manage the generic
 * system wide resources allocated by messages.
 */
public interface MessageStore extends Service {
    /**
     * Name constant for this store as a service.
     */
    public static final String NAME = "MessageStore";
    
    /**
     * Setting key for the memory cache, and the value MEMORY_CACHE_DISABLED that goes with it.
     */
    public static final String MEMORY_CACHE = "MEMORY_CACHE";
    public static final String MEMORY_CACHE_DISABLED = "disabled";
    
    /**
     * Creates a MessageBuilder for a specific message namespace implementing the specified interface.
     * A corresponding MessageBuilder implementation is created and the associated MessageProperties and MessageMetaData appended.
     * Since the MessageStore delegates the creation to a corresponding MessageFactory it can only be used for
     * processengines with a single MessageFactory for the used messagetype.
     *
     * @param ident selects the message type.
     * The namespace prefix has to be defined of the namespace name.
     * @param props additional property values assigned to the MessageBuilder.
     * @param interfaceType selects the type of interface to use for construction.
     * @param qos the quality of the message
     * @param persistent provide a persistent copy of the message somewhere
     * @return an instance implementing the specified interface.
     */
    public <T extends MessageBuilder> T getMessageBuilder(QName ident, Map<String, String> props, Class<T> interfaceType, QualityOfService qos, boolean persistent) throws EpiBaseException;

    /**
     * Overload without a qos argument, so the quality of service is left to the store.
     */
    public <T extends MessageBuilder> T getMessageBuilder(QName ident, Map<String, String> props, Class<T> interfaceType, boolean persistent) throws EpiBaseException;

    /** Returns the MessageFactory which was registered for the requested namespace
     * @param namespace a symbolic identifier for the class of available messages
     * @return a working message factory for the associated message name space
     */
    public MessageFactory getMessageFactory(String namespace);

    /** Returns the message factory based on the message namespace prefix.
     * @param prefix the prefix associated with the message factory
     * @return the message factory or null
     */    
    public MessageFactory getMessageFactoryForPrefix(String prefix);
    
    /**
     * Return a Message object identified by it's reference name.
     * @param ident the identifier of an existing message
     */
    public Message getMessageByReference(String ident) throws EpiBaseException;
    
    /**
     * Specify if the message identified with the value message identifier is still available.
     */
    public boolean isMessageAvailable(String ident) throws EpiBaseException;

    /**
     * The list factory and the lock service come from the store and not from the individual
     * MessageFactory instances, which offer neither.
     */
    public MessageListFactory getMessageListFactory();
    
    /**
     * The same lock service handles both messages and message lists, as the REF_TYPE constants
     * show.
     */
    public MessageLock getMessageLock();
}
