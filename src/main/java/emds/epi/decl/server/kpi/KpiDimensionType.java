package emds.epi.decl.server.kpi;

/**
 * A dimension of a business event type (for example the scenario or the channel) by which KPI
 * values are selected and grouped.
 */
public class KpiDimensionType
{
    private String name;

    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof KpiDimensionType))
        {
            return false;
        }
        return ((KpiDimensionType)obj).name.equals(name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
