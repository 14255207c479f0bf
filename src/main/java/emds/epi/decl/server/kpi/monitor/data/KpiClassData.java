package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * A business event class (KPI class) with its dimensions.
 */
public class KpiClassData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public KpiClassData()
    {
    }
}
