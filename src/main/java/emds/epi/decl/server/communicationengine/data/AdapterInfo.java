package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;

/**
 * An adapter (channel) of a scenario as the adapter monitor lists it.
 */
public class AdapterInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public AdapterInfo()
    {
    }
}
