package emds.epi.decl.server.log.data;

import java.io.Serializable;

/**
 * A group (directory) of log files.
 */
public class LogGroup implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LogGroup()
    {
    }
}
