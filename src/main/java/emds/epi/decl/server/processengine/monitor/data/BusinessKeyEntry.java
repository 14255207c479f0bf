package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * A business key of a process instance with its value.
 */
public class BusinessKeyEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public BusinessKeyEntry()
    {
    }
}
