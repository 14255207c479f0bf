package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * The current value of a KPI instance: business event class, dimension values and occurrences.
 */
public class KpiAbsoluteValue implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public KpiAbsoluteValue()
    {
    }
}
