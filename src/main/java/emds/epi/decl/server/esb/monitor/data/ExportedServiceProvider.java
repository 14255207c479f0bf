package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;

/**
 * An exported service provider with its version details.
 */
public class ExportedServiceProvider implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ExportedServiceProvider()
    {
    }
}
