package emds.epi.decl.server.kpi;

/**
 * Filter criteria of a KPI time line, restricted to a time range.
 */
public class KpiRangeFilter extends KpiFilterCriteria
{
}
