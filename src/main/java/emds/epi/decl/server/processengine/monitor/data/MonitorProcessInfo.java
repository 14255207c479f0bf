package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Overview of one process instance, as the process monitor lists it.
 */
public class MonitorProcessInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public MonitorProcessInfo()
    {
    }
}
