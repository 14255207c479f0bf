package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * The recorded execution time of a process.
 */
public class ProcessExecutionData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ProcessExecutionData()
    {
    }
}
