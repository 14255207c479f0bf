package emds.epi.decl.exceptions;

/**
 * A technical failure (I/O, database, network, serialization ...); the thrower decides whether the failed
 * action may be repeated.
 */
public class TechnicalException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;

    /** whether the failed action may be repeated */
    private final boolean repeatAction;

    /**
     * Creates a technical exception without message and cause that does not allow a repetition.
     */
    protected TechnicalException()
    {
        super();
        this.repeatAction = false;
    }

    /**
     * Creates a technical exception with a message.
     *
     * @param message the message text
     * @param canRepeatAction whether the failed action may be repeated
     */
    public TechnicalException(String message, boolean canRepeatAction)
    {
        super(message);
        this.repeatAction = canRepeatAction;
    }

    /**
     * Creates a technical exception caused by another one.
     *
     * @param cause the causing exception
     * @param canRepeatAction whether the failed action may be repeated
     */
    public TechnicalException(Throwable cause, boolean canRepeatAction)
    {
        super(cause);
        this.repeatAction = canRepeatAction;
    }

    /**
     * Creates a technical exception with a message and a cause.
     *
     * @param message the message text
     * @param cause the causing exception
     * @param canRepeatAction whether the failed action may be repeated
     */
    public TechnicalException(String message, Throwable cause, boolean canRepeatAction)
    {
        super(message, cause);
        this.repeatAction = canRepeatAction;
    }

    @Override
    public boolean canRepeatAction()
    {
        return repeatAction;
    }
}
