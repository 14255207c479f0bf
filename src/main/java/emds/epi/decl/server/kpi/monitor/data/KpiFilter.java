package emds.epi.decl.server.kpi.monitor.data;

import java.io.Serializable;

/**
 * Selection of KPI values: a business event class, dimension values to select and dimensions to group by.
 */
public class KpiFilter implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public KpiFilter()
    {
    }
}
