package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;

/**
 * Key performance figures of one signal for the period since the previous request.
 */
public class EsbKpiData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public EsbKpiData()
    {
    }
}
