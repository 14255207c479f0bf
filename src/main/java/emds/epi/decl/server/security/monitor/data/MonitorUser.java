package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

/**
 * The user logged in to the monitor, kept in the session.
 */
public class MonitorUser implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public MonitorUser()
    {
    }
}
