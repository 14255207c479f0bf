package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * One node (activity) of a process model.
 */
public class ProcessNodeInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ProcessNodeInfo()
    {
    }
}
