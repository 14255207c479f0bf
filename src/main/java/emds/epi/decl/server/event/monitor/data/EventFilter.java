package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * Selection criteria for the system events of the event monitor; a criterion left empty selects all.
 */
public class EventFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public EventFilter()
    {
    }
}
