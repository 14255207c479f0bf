package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.DelayeMessageParsingDescriptor;
import emds.epi.decl.server.message.StructuredBinaryMessageBuilder;

import java.io.InputStream;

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
        content = bufferOf(isTag);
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
