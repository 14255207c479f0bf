package emds.epi.decl.exceptions;

/**
 * An exception indicating that a method or functionality was called that is not supported
 * (anymore) by the system.
 * 
 *
 */
public class NotSupportedException extends TechnicalException
{
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String messageKey)
    {
        // Never repeatable; the key is passed on unchanged as the message key.
        super(messageKey, false);
    }
}
