package emds.epi.decl.common;

/**
 * Instances of this interface expose the capability to handle messages with significant 
 * amount of work data attached. They have to provide the owner with a hint what
 * strategy should be used to build messages that can be handled optimally.
 * 
 * The strategy values refer the corresponding QOSHelper constants.
 * 
 * 
 */
public interface MessageSizeQOS 
{
    /**
     * Returns the strategy to be used when build messages for processing.
     * 
     * @return the strategy value
     * 
     * @see QOSHelper
     */
    int getMessageSizeStrategy(); 
    
    /**
     * Sets the strategy to be used
     * 
     * @param strategy the strategy type
     * 
     * @see QOSHelper
     */
    void setMessageSizeStrategy(int strategy);
}
