package emds.epi.decl.exceptions;

/**
 * An operation that is not allowed in the current state of its object (for example removing a group that is
 * not empty); it is not repeated.
 */
public class InvalidOperationException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message text
     */
    public InvalidOperationException(String message)
    {
        super(message);
    }

    @Override
    public boolean canRepeatAction()
    {
        return false;
    }
}
