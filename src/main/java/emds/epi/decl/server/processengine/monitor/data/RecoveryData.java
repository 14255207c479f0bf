package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * The point at which a process token can be recovered.
 */
public class RecoveryData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public RecoveryData()
    {
    }
}
