package emds.epi.decl.server.kpi;

/**
 * Filter criteria of a KPI time line, restricted to a time range.
 */
public class KpiRangeFilter extends KpiFilterCriteria
{
    private long timeStampLower;

    private long timeStampUpper;

    public long getTimeStampLower()
    {
        return timeStampLower;
    }

    public void setTimeStampLower(long timeStampLower)
    {
        this.timeStampLower = timeStampLower;
    }

    public long getTimeStampUpper()
    {
        return timeStampUpper;
    }

    public void setTimeStampUpper(long timeStampUpper)
    {
        this.timeStampUpper = timeStampUpper;
    }
}
