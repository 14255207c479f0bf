package emds.epi.decl.server.message;

import java.io.Serializable;
import java.util.Date;

import javax.xml.namespace.QName;

/** Metadata of a message: its identifier, type, the implementation class name,
 * the creation date and additional implementation specific information.
 */
public class MessageMetaData implements Serializable {
    /**
     * Fixed id; change it only when the serialized form stops being compatible.
     */
    private static final long serialVersionUID = 1L;

    private String messageIdentifier;
    private QName messageType;
    private String className;
    private Object additionalInfo;
    /**
     * Set only through the constructor, because there is no setter for it.
     */
    private Date createDate;

    /** For serialization only.
     */
    public MessageMetaData() {
    }

    /**
     * The parameter order differs from the field order: createDate comes before additionalInfo.
     */
    public MessageMetaData(String identifier, QName messageType, String className, Date createDate, Object additionalInfo) {
        this.messageIdentifier = identifier;
        this.messageType = messageType;
        this.className = className;
        this.additionalInfo = additionalInfo;
        this.createDate = createDate;
    }

    /** Get the identifier of this message.
     * @return the unique identifier of this message
     */
    public String getMessageIdentifier() {
        return messageIdentifier;
    }

    /** Set  the identifier of this message.
     * @param id the unique identifier of this message
     */
    public void setMessageIdentifier(String id) {
        messageIdentifier = id;
    }

    /** The type of this message.
     */
    public QName getMessageType() {
        return messageType;
    }
    
    public void setMessageType(QName msgType) {
        messageType = msgType;
    }

    /** The class previously parsing and creating this message.
     * @return the classname of the message implementation class
     */
    public String getClassName() {
        return className;
    }

    /** Set the classname of the message implementation class.
     * @param input the classname of the message implementation class
     */
    public void setClassName(String input) {
        className = input;
    }

    /** Return additional implementation specific information objects stored with this message metadata. 
     */
    public Object getAdditionalInfo() {
        return additionalInfo;
    }
    
    /**
     * additionalInfo is serialized with the object, so it must be Serializable or null, or writing
     * fails.
     */
    public void setAdditionalInfo(Object info) {
        additionalInfo = info;
    }
    
    /** The date of the message.
     */
    public Date getCreateDate() {
        // Returns the stored Date itself, so changes made to it also change this metadata.
        return createDate;
    }
}
