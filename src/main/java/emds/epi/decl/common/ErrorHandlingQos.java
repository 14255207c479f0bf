package emds.epi.decl.common;

import emds.util.Duration;
import emds.util.TimeUnit;

/**
 * Descriptor for the error handling quos
 * 
 */
public interface ErrorHandlingQos 
{
    /**
     * Default time between retries
     */
    static final Duration DEFAULT_DURATION = new Duration(30, TimeUnit.SECOND);
    
    /**
     * Default value for the count of retries
     */
    static final int DEFAULT_RETRY = 3;
    
    /**
     * Retrieves the count of retries that should be attempted before 
     * the system will throw an exception
     * 
     * @return
     */
    int getRetryCount();
    
    /**
     * Sets the count of retries before the system will throw an
     * exception
     * 
     * @param retryCount
     */
    void setRetryCount(int retryCount);
    
    /**
     * Retrieves the duration between retries that should
     * be waited before the next attempt
     * 
     * @return
     */
    Duration getRetryDelay();
    
    /**
     * Sets the duration between retries that should
     * be waited before the next attempt
     * 
     * @param retryDelay
     */
    void setRetryDelay(Duration retryDelay);
    
    /**
     * true if the QOS details has been explicitly set externally. If so
     * the QOS details for exception handling will be ignored by other instances 
     * in the declaration hierarchy.
     * 
     * @return
     */
    boolean isUserDefined();
    
    /**
     * Changes the indicator for user defined QOS
     * 
     * @param userDefined
     */
    void setUserDefined(boolean userDefined);
    
}
