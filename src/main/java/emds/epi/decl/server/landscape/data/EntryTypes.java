package emds.epi.decl.server.landscape.data;

import java.io.Serializable;

/**
 * A type of landscape entry the server knows.
 */
public class EntryTypes implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public EntryTypes()
    {
    }
}
