package emds.epi.decl.server.health_check.data;

import java.io.Serializable;

/**
 * Result of executing one health check.
 */
public class Result implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public Result()
    {
    }
}
