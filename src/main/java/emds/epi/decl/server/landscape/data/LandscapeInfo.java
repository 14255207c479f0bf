package emds.epi.decl.server.landscape.data;

import java.io.Serializable;

/**
 * A landscape entry of a scenario as the landscape administration lists it.
 */
public class LandscapeInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LandscapeInfo()
    {
    }
}
