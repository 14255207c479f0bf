package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Progress and result of deleting or aborting all processes of a scenario in a state.
 */
public class MassOperationResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public MassOperationResult()
    {
    }
}
