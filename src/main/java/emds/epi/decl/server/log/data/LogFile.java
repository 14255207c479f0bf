package emds.epi.decl.server.log.data;

import java.io.Serializable;

/**
 * A log file of a log group.
 */
public class LogFile implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LogFile()
    {
    }
}
