package emds.epi.decl.exceptions;

/**
 * A faulty or missing configuration (settings, scenario definitions, type descriptions); repeating the action
 * does not help until the configuration is corrected.
 */
public class ConfigurationException extends EpiBaseException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the message text
     */
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * @param cause the causing exception
     */
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }

    /**
     * @param message the message text
     * @param cause the causing exception
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    @Override
    public boolean canRepeatAction()
    {
        return false;
    }
}
