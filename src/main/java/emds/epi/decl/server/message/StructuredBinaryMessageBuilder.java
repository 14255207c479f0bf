package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * This interface defines functions related to a structured
 * binary file, e.g. a tagged file where areas are marked with start and end tags.
 */
public interface StructuredBinaryMessageBuilder extends MessageBuilder {
    /**
     * Load a message using the ordered construction of the message by a stream.
     * 
     * @param scenarioIdentifier the current scenario identifier for resource tracing
     * @param isTag
     *            InputStream with the head stream
     * @param metaDataContent
     *            Delayed parsing structured content
     * @throws EpiBaseException
     *             if an unhandled problem occurs.
     */
    public void loadStructuredMessage(String scenarioIdentifier, InputStream isTag, DelayeMessageParsingDescriptor metaDataContent) throws EpiBaseException;
}
