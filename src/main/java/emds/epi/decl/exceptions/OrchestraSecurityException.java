package emds.epi.decl.exceptions;

/**
 * A failed security check (no authenticated user, missing permission); it is not repeated.
 */
public class OrchestraSecurityException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message text
     */
    public OrchestraSecurityException(String message)
    {
        super(message);
    }

    /**
     * @param message the message text
     * @param cause the causing exception
     */
    public OrchestraSecurityException(String message, Throwable cause)
    {
        super(message, cause);
    }

    @Override
    public boolean canRepeatAction()
    {
        return false;
    }
}
