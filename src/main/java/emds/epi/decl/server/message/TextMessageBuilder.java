package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.InputStream;

/**
 * A text based message builder allows to create messages from a text.
 */
public interface TextMessageBuilder extends MessageBuilder {
    /**
     * Load a message from a stream with non binary content.
     *  
     * @param scenarioIdentifier the current scenario identifier for resource tracing
     * @param msgText the content stream input for the message to create
     * @throws EpiBaseException if something unreconciliable occurs.   
     */
    public void loadTextMessage(String scenarioIdentifier, InputStream msgText) throws EpiBaseException;
    
    /** Set the complete context of the message.
     * @param content a String with the content
     */
    public void setContent(String content) throws EpiBaseException;
}
