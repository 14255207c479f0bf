package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 *  A message builder provides an API to finally construct a <code>Message</code>
 *  from an input source. The input source has to be provided by means of
 *  a subinterface (concrete message builder interface).
 */
public interface MessageBuilder {
    /** Initialize the message builder. Setup underlying storage used to construct a message.
     * @param factory the <code>BaseMessageFactory</code> the builder will be assigned
     * @param scenarioIdentifier the identifier of the scenario context (used for resource counting purpose)
     * @param messageType the type of the message that will be created
     * @param props optional properties assigned to the message
     * @param qos the quality of service for the message
     * @param creationDate the creation date of the message
     */
    public void initializeMessageBuilder(BaseMessageFactory factory, String scenarioIdentifier, QName messageType, Map<String, String> props, QualityOfService qos, Date creationDate) throws EpiBaseException;

    /** Get the name associated with the builder implementation. Each builder implementation should have a
     * different name to make the builder uniquely identifiable for a message factory and to prevent misassigned messages.
     */
    public String getBuilderName();
    
    /** Changes the message type associated with the message. This will only be allowed if no content was modified and
     * if a message was not 'sealed'.
     * @param type the new name with full namespace prefix
     */
    public void setMessageType(QName type) throws EpiBaseException;
    
    /**
     * Returns the <code>Message</code> constructed by this builder.
     * Error handling depends on the current <code>QualityOfService</code>.
     * @return the completely built message
     * @throws EpiBaseException if something is wrong     
     */
    public Message getMessage() throws EpiBaseException;
    
    /** Release all resources associated with the builder and the specific builder implementation.
     * This will <strong>not</strong> release message related resources created by the builder before. It will only return
     * execution context specific resources.
     */
    public void close() throws EpiBaseException;
}
