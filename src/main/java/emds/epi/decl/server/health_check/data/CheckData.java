package emds.epi.decl.server.health_check.data;

import java.io.Serializable;

/**
 * A configured health check with its expected range and last result.
 */
public class CheckData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public CheckData()
    {
    }
}
