package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * The error context of a system event.
 */
public class ErrorContextData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ErrorContextData()
    {
    }
}
