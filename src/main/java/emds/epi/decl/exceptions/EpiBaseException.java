package emds.epi.decl.exceptions;

/**
 * Checked root exception of the server: every failure a service reports is one of its subclasses, and each
 * subclass tells through {@link #canRepeatAction()} whether the failed action may be tried again.
 */
public abstract class EpiBaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception without message and cause.
     */
    protected EpiBaseException()
    {
        super();
    }

    /**
     * Creates an exception with a message.
     *
     * @param message the message text
     */
    protected EpiBaseException(String message)
    {
        super(message);
    }

    /**
     * Creates an exception caused by another one; the message is taken from the cause.
     *
     * @param cause the causing exception
     */
    protected EpiBaseException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message the message text
     * @param cause the causing exception
     */
    protected EpiBaseException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Tells whether the action that failed with this exception may be repeated later with a chance of success
     * (a temporary technical problem) or not (a problem of configuration, data or logic).
     *
     * @return true if the action may be repeated
     */
    public abstract boolean canRepeatAction();
}
