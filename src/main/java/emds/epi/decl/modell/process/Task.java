package emds.epi.decl.modell.process;

import emds.epi.decl.common.ErrorHandlingQos;
import emds.epi.decl.common.MessageSizeQOS;
import emds.util.Duration;

/**
 * Basis elements that handle the business logic.
 *
 */
@SuppressWarnings("serial")
public abstract class Task extends Activity implements ErrorHandlingQos, MessageSizeQOS {
    
    /**
     * Enum which identifies the different task types.
     *
     */
    public enum TaskType {
        SERVICE, RECEIVE, SEND, USER, SCRIPT, MANUAL, REFERENCE, JAVA, 
        MAPPING, RESPONSE, ESB_CALL, ESB_SOLICIT_RESPONSE, ESB_PARTNER_CALL, BINARY_CONVERTER
    }


    /**
     * The defaults of 3 retries and DEFAULT_DURATION are what callers see unless userDefined is
     * true. Stored values only take effect once userDefined is set.
     */
    private int retryCount = 3;
    private Duration retryDelay = DEFAULT_DURATION;
    private boolean userDefined = false;
    private int messageSizeStrategy = 0;

	/**
	 * Construct a task.
	 * @param id id for ideographic symbol data.
	 * @param displayText text to display under the descriptive symbol.
	 */
	protected Task(int id, String displayText) {
		super(id, displayText);
	}
	
	@Override
    public Task clone() {
        final Task cloned = (Task) super.clone();
        // DEFAULT_DURATION stays shared by identity. Any other Duration is rebuilt, so changing
        // the clone's delay object leaves the original alone.
        if ((retryDelay != null) && (retryDelay != DEFAULT_DURATION))
            cloned.retryDelay = new Duration(retryDelay.getValue(), retryDelay.getUnit());

        return cloned;
    }
	
	@Override
	public Restriction[] getRestrictions() {
		// This is the RESTRICTIONS visible to Task; subclasses override the method to return their
		// own array.
		return RESTRICTIONS;
	}
	
	/*                    GETTER and SETTER
	----------------------------------------------- */
	public abstract TaskType getTaskType ();
	
    /**
     * Returns true if the task can handle a message size strategy, otherwise false.
     * @return true sizing strategy is supported, otherwise false
     */
    public abstract boolean supportsMessageStrategy();
	
	/* (non Javadoc)
	 * retry count
	 */
    @Override
	public int getRetryCount() {
	    // When not user defined, this returns 3 regardless of what setRetryCount() stored.
	    return userDefined ? retryCount : 3;
    }
	
	/* (non Javadoc)
     * retry count
     */
    @Override
    public void setRetryCount(int retryCount ) {
        this.retryCount = retryCount;
    }
    
	
    @Override
	public Duration getRetryDelay () {
	    return userDefined ? retryDelay : DEFAULT_DURATION;
	}
    
	@Override
	public void setRetryDelay (Duration retryDelay) {
	    this.retryDelay = retryDelay;
	}
	
	@Override
	public boolean isUserDefined() {
        return userDefined;
    }

    
    @Override
    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    @Override
    public int getMessageSizeStrategy() {
        return messageSizeStrategy;
    }

    @Override
    public void setMessageSizeStrategy(int messageSizeStrategy) {
        this.messageSizeStrategy = messageSizeStrategy;
    }
}
