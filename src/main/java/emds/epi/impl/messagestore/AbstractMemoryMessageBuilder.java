/*
 * Holds the header data given to initializeMessageBuilder while a subclass collects the content.
 * getMessage then builds the message once, registers it with the factory and returns the same
 * instance on later calls. initializeMessageBuilder must come first, because bufferOf and
 * getMessage use the factory it stores. The message type can change only before any content
 * exists.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageBuilder;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Common part of the builders of the memory message store: the message's identifier, type, properties,
 * quality of service and date; the message is built once and registered with its factory.
 */
public abstract class AbstractMemoryMessageBuilder implements MessageBuilder
{
    protected MemoryMessageFactory factory;

    protected String messageIdentifier;

    protected QName messageType;

    protected Map<String, String> properties;

    protected QualityOfService qualityOfService;

    protected Date creationDate;

    private MemoryMessage message;

    @Override
    public void initializeMessageBuilder(BaseMessageFactory messageFactory, String identifier, QName type,
        Map<String, String> props, QualityOfService qos, Date date) throws EpiBaseException
    {
        // Only a MemoryMessageFactory is accepted, since content buffers and registration come
        // from it.
        if (!(messageFactory instanceof MemoryMessageFactory))
        {
            throw new ConfigurationException(getClass().getName() + " builds for a " + MemoryMessageFactory.class.getName() + " only");
        }
        this.factory = (MemoryMessageFactory) messageFactory;
        this.messageIdentifier = identifier;
        this.messageType = type;
        // The properties are copied, so later changes to the caller's map do not reach the
        // message. A null map becomes an empty one.
        this.properties = props == null ? new HashMap<String, String>() : new HashMap<String, String>(props);
        this.qualityOfService = qos;
        this.creationDate = date;
    }

    @Override
    public void setMessageType(QName type) throws EpiBaseException
    {
        // Once content was given or the message was built, the type is fixed.
        if (message != null || hasContent())
        {
            throw new TechnicalException("the message type can not change once content was built", false);
        }
        this.messageType = type;
    }

    @Override
    public Message getMessage() throws EpiBaseException
    {
        // Built and registered at most once. Content given after the first call is not in the
        // returned message.
        if (message == null)
        {
            if (!hasContent())
            {
                // Without content, no message can be built.
                throw new TechnicalException("no content was built for message " + messageIdentifier, false);
            }
            message = buildMessage();
            factory.register(message);
        }
        return message;
    }

    /**
     * Does nothing; content buffers are not released here.
     */
    @Override
    public void close() throws EpiBaseException
    {
    }

    /**
     * @return a new content buffer of the factory holding the stream's bytes
     */
    protected ContentBuffer bufferOf(InputStream in) throws TechnicalException
    {
        // The stream is copied to its end and the buffer's output closed, so the buffer can be
        // read afterwards. On an IOException the buffer is released before the exception is
        // wrapped. The input stream is left open.
        ContentBuffer buffer = factory.newContentBuffer();
        try
        {
            OutputStream out = buffer.getOutputStream();
            StreamHelper.copyToStream(in, out);
            out.close();
        }
        catch (IOException e)
        {
            buffer.release();
            throw new TechnicalException(e, true);
        }
        return buffer;
    }

    /**
     * @return true once content was given to the builder
     */
    protected abstract boolean hasContent();

    /**
     * @return the message holding the content built
     */
    protected abstract MemoryMessage buildMessage() throws EpiBaseException;
}
