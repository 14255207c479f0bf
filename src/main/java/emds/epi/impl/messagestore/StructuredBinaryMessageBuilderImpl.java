package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a structured message whose parsing is deferred: the stream is kept unparsed with its
 * {@link DelayeMessageParsingDescriptor}, and the message parses it with the descriptor's serialization config when
 * its content is first read.
 */
public class StructuredBinaryMessageBuilderImpl extends AbstractMemoryMessageBuilder implements StructuredBinaryMessageBuilder
{
    public static final String BUILDER_NAME = "MessageBuilder.Memory.StructuredBinary";

    private ContentBuffer content;

    private DelayeMessageParsingDescriptor parsing;

    @Override
    public String getBuilderName()
    {
        return BUILDER_NAME;
    }

    @Override
    public void loadStructuredMessage(String scenarioIdentifier, InputStream isTag, DelayeMessageParsingDescriptor metaDataContent)
        throws EpiBaseException
    {
        ContentBuffer buffer = factory.newContentBuffer();
        try
        {
            OutputStream out = buffer.getOutputStream();
            StreamHelper.copyToStream(isTag, out);
            out.close();
        }
        catch (IOException e)
        {
            buffer.release();
            throw new TechnicalException(e, true);
        }
        content = buffer;
        parsing = metaDataContent;
    }

    @Override
    protected boolean hasContent()
    {
        return content != null;
    }

    @Override
    protected MemoryMessage buildMessage()
    {
        return new MemoryMessage(messageIdentifier, messageType, properties, qualityOfService, creationDate,
            factory.isMassData(), properties.get("Content-Type"), content, parsing);
    }
}
