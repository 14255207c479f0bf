package emds.epi.decl.exceptions;

/**
 * A commit of a database context failed in a way that leaves it unknown whether the changes were stored; the
 * action must not simply be repeated, as that could apply the changes twice.
 */
public class AmbiguousDatabaseStateException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the exception the commit failed with
     */
    public AmbiguousDatabaseStateException(Exception cause)
    {
        super(cause);
    }

    @Override
    public boolean canRepeatAction()
    {
        return false;
    }
}
