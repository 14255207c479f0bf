package emds.epi.impl.messagestore;

import emds.epi.decl.server.message.MessageProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * MessageProperties
 *
 */
public class MessagePropertiesImpl implements MessageProperties, Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Internal map to handle property data
     */
    protected Map<String, String> messageProperties = new HashMap<String, String>();
    /**
     * Message identifier
     */
    protected String messageIdentifier;
    /**
     * QName representing the message type
     */
    protected QName messageType;

    /**
     * Construuctor allocating internal properties map
     */
    public MessagePropertiesImpl() {
    }
    
    /**
     * Construuctor allocating internal properties map
     * @param messageId message identifier.
     * @param messageType QName representing the message type
     * @param mapToAppend Map with initial property content    
     */
    public MessagePropertiesImpl(String messageId, QName messageType, Map<String, String> mapToAppend) {
        messageIdentifier = messageId;
        this.messageType = messageType;
        // A null map leaves the properties empty. The entries are copied, so later changes to the
        // passed map do not show up here.
        if( mapToAppend != null ) messageProperties.putAll(mapToAppend);
    }

    /**
     * gets the message properties
     * @return
     */
    public Map<String, String> getMessageProperties() {
        // Returns the live map: changes made by the caller change these properties.
        // getUnmodifieableMap gives a read-only view instead.
        return messageProperties;
    }

    /**
     * sets the message properties
     * @param messageProperties
     */
    public void setMessageProperties(Map<String, String> messageProperties) {
        // Replaces the map by reference without copying. After a null is set, every later lookup
        // or put throws a NullPointerException.
        this.messageProperties = messageProperties;
    }

    /**
     * checks if a message property exists with this key
     * @param key
     * @return
     */
    public boolean containsKey(String key) {
        return messageProperties.containsKey(key);
    }

    /**
     * Gets the value by key
     * @param key
     * @return
     */
    public String get(String key) {
        return messageProperties.get(key);
    }

    /**
     * puts a message property by key
     */
    public void put(String key, String value) {
        messageProperties.put(key, value);
    }

    /**
     * removes a message property by key
     */
    public void remove(String key) {
        messageProperties.remove(key);
    }

    /**
     * appends a map to message properties
     */
    public void append(Map<String, String> mapToAppend) {
        // Existing keys are overwritten. HashMap.putAll throws a NullPointerException for a null
        // map.
        messageProperties.putAll(mapToAppend);
    }

    /**
     * gets the message identifier
     * @return messageIdentifier
     */
    public String getMessageIdentifier() {
        return messageIdentifier;
    }
    
    /** Overriden method from MessageProperties
     * {@inheritDoc}
     */
    public Map<String, String> getUnmodifieableMap() {
        // A read-only view, not a copy: later put, remove or append calls on this object are still
        // visible through it.
        return Collections.unmodifiableMap(messageProperties);
    }

    /**
     * @return the messageType
     */
    public QName getMessageType() {
        return messageType;
    }

    /**
     * @param messageType the messageType to set
     */
    public void setMessageType(QName messageType) {
        this.messageType = messageType;
    }

    /**
     * @param messageIdentifier the messageIdentifier to set
     */
    public void setMessageIdentifier(String messageIdentifier) {
        this.messageIdentifier = messageIdentifier;
    }
    
    
}
