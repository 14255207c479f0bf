package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A process model of a scenario as the process monitor lists it.
 */
public class MonitorProcessModellInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public MonitorProcessModellInfo()
    {
    }
}
