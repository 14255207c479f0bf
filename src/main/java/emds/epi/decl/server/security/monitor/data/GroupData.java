package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

/**
 * A user group with the roles granted to it.
 */
public class GroupData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public GroupData()
    {
    }
}
