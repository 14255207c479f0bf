package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Selection criteria for process instances in the process monitor; a criterion left empty selects all.
 */
public class ProcessFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ProcessFilter()
    {
    }
}
