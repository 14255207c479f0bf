package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * One page of system events for a paging monitor view.
 */
public class LazySystemEventData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LazySystemEventData()
    {
    }
}
