package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

/**
 * One piece of authentication data (password, certificate, key, ...) of a credential.
 */
public class AuthenticationData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public AuthenticationData()
    {
    }
}
