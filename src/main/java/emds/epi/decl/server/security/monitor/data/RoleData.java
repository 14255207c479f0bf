package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

/**
 * A role that can be granted to users and groups.
 */
public class RoleData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public RoleData()
    {
    }
}
