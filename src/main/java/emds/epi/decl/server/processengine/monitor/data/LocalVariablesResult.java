package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * The variables visible to a process token, used to inspect and override them on restart or recovery.
 */
public class LocalVariablesResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LocalVariablesResult()
    {
    }
}
