package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * The time line of a KPI instance: occurrences per sampling interval.
 */
public class KpiTimeLineData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public KpiTimeLineData()
    {
    }
}
