package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * A message of the message store: identifier, message type, properties and content, which is
 * read through a content representation (DOM, SAX, stream, text, ...).
 */
public interface Message extends Serializable, QualityOfServiceAdapter<Message>
{
    /**
     * Returns the unique identifier of the message.
     */
    String getMessageID();

    /**
     * Returns the message type.
     */
    QName getMessageType();

    /**
     * Returns the properties of the message.
     */
    MessageProperties getProperties() throws EpiBaseException;

    /**
     * Returns the quality of service the message is stored with.
     */
    QualityOfService getQualityOfService();

    /**
     * Returns the content in the requested representation, for example {@link DOMRepresentation}.
     * The representation must be closed after use.
     */
    <T> T getContent(Class<T> representation) throws EpiBaseException;

    /**
     * Returns true if the content is binary data.
     */
    boolean isBinary();

    /**
     * Returns true if the content is structured (XML) data.
     */
    boolean isStructured();

    /**
     * Returns true if the message was built for mass data.
     */
    boolean isMassData();
}
