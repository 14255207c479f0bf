package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * One page of process overviews for a paging monitor view.
 */
public class LazyMonitorProcessData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LazyMonitorProcessData()
    {
    }
}
