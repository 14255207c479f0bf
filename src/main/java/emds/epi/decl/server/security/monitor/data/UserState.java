package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

/**
 * Login state of a credential: failed logins and lock.
 */
public class UserState implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public UserState()
    {
    }
}
