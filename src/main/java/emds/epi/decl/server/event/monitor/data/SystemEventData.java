package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * A delivered system event as the event monitor lists it.
 */
public class SystemEventData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public SystemEventData()
    {
    }
}
