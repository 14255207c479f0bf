package emds.epi.decl.server.security.monitor.data;

import java.io.Serializable;

/**
 * A credential (user) of a scenario or of the global configuration.
 */
public class CredentialData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public CredentialData()
    {
    }
}
