package emds.epi.decl.server.log.data;

import java.io.Serializable;

/**
 * The content of a log file.
 */
public class LogFileData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LogFileData()
    {
    }
}
