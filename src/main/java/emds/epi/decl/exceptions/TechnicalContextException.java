package emds.epi.decl.exceptions;

import emds.epi.decl.server.message.Message;

/**
 * A exception that can be thrown in places where there is the need to handle
 * a technical exception and the client can issue a message that needs to be handled 
 * in the exception catch area. If those actions are not able to work with the
 * original messages, then the handler will fall back to processing the error
 * context.
 * 
 * A typical scenario are exceptions in a modul that layed atop a infrastructure component that works
 * with a message driven approach. To streamline the processing the action 
 * can deliver the unaccepted message given up together with the exception to keep
 * a simple way for problem resolution.
 * 
 * 
 *
 */
public class TechnicalContextException extends TechnicalException 
{
    /** generated serial uid */
    private static final long serialVersionUID = 1L;
    
    /** the error context that can be used together with the exception */
    private volatile Message errorContext;

    /**
     * Constructs a new exception with only an error context
     * @param errorContext
     */
    public TechnicalContextException(Message errorContext)
    {
        // Neither message nor cause is set; only the unaccepted message is carried. errorContext
        // is stored as given, and no constructor checks it for null.
        super();
        this.errorContext = errorContext;
    }
    
    /**
     * Construct a exception with the required message, the repeat exception and a error context.
     * 
     * @param messageKey the message or message template
     * @param canRepeatAction true or false decides about repeat of the action
     * @param errorContext 
     */
    public TechnicalContextException(String messageKey, boolean canRepeatAction, Message errorContext)
    {
        // canRepeatAction is passed on to TechnicalException unchanged; errorContext is only
        // stored here.
        super(messageKey, canRepeatAction);
        this.errorContext = errorContext;
    }

    /**
     * Construct a exception with the required message, the entailed origin exception, the repeat exception 
     * and a error context.
     *
     * @param messageKey the message tmeplate key
     * @param cause the causing exception
     * @param canRepeatAction true or false decides about repeat of the action
     * @param errorContext 
    */
    public TechnicalContextException(String messageKey, Throwable cause, boolean canRepeatAction, Message errorContext)
    {
        // Same as the constructor above, with the causing exception added to the chain.
        super(messageKey, cause, canRepeatAction);
        this.errorContext = errorContext;
    }

    /**
     * Construct a exception with the entailed origin exception, the repeat exception 
     * and a error context.
     *
     * @param cause
     * @param canRepeatAction
     * @param errorContext 
     */
    public TechnicalContextException(Throwable cause, boolean canRepeatAction, Message errorContext)
    {
        // No message key; the message handling is left to TechnicalException with the cause.
        super(cause,canRepeatAction);
        this.errorContext = errorContext;
    }
    
    /**
     * Provides access to the error context.
     * 
     * @return the error context
     */
    public Message getErrorContext()
    {
        // Returns the message handed over at construction, possibly null. Handlers that cannot use
        // the original message fall back to this context.
        return errorContext;
    }
}
