package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A stored message with its header data and (possibly limited) content.
 */
public class MessageData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public MessageData()
    {
    }
}
