/*
 * Collects binary content into a buffer of the memory message factory, either copied from a stream
 * or written from a byte array. A later call replaces the earlier content and content type. The
 * message it builds carries the header, the content type, the buffer and the factory's mass-data
 * flag.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BinaryMessageBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a binary message from a stream or a byte array, with its content type.
 */
public class BinaryMessageBuilderImpl extends AbstractMemoryMessageBuilder implements BinaryMessageBuilder
{
    public static final String BUILDER_NAME = "MessageBuilder.Memory.Binary";

    private ContentBuffer content;

    private String contentType;

    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }

    @Override
    public void loadBinaryMessage(String type, InputStream binaryData) throws EpiBaseException
    {
        // The stream is copied through bufferOf. The content type is stored only if copying
        // succeeds.
        content = bufferOf(binaryData);
        contentType = type;
    }

    @Override
    public void setContent(String type, byte[] binaryData) throws EpiBaseException
    {
        // The array is written whole and the output closed. On failure the buffer is released and
        // the previous content kept.
        ContentBuffer buffer = factory.newContentBuffer();
        try
        {
            OutputStream out = buffer.getOutputStream();
            out.write(binaryData);
            out.close();
        }
        catch (IOException e)
        {
            buffer.release();
            throw new TechnicalException(e, true);
        }
        content = buffer;
        contentType = type;
    }

    @Override
    protected boolean hasContent()
    {
        return content != null;
    }

    @Override
    protected MemoryMessage buildMessage()
    {
        // The content type and buffer go into the message together with the header fields from
        // initializeMessageBuilder.
        return new MemoryMessage(messageIdentifier, messageType, properties, qualityOfService, creationDate,
            factory.isMassData(), false, contentType, null, content);
    }
}
