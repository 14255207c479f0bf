package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;

/**
 * One page of the entries of a topic, for a paging monitor view.
 */
public class LazyTopicEntryData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LazyTopicEntryData()
    {
    }
}
