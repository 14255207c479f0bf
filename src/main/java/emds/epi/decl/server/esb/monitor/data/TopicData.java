package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;

/**
 * A named topic of the ESB with its settings and fill level.
 */
public class TopicData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public TopicData()
    {
    }
}
