package emds.epi.decl.server.health_check.data;

import java.io.Serializable;

/**
 * Settings of the health check service.
 */
public class ConfigData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ConfigData()
    {
    }
}
