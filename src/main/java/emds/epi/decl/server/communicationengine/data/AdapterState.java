package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;

/**
 * State of an adapter (channel instance) with its details.
 */
public class AdapterState implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public AdapterState()
    {
    }
}
