package emds.epi.decl.server.kpi;

import java.util.Set;

/**
 * A class of key performance indicators: its identifier, description and the strategy that
 * computes its values from the business events it is fed by.
 */
public abstract class KpiClass
{
    private String identifier;

    private KpiStrategy strategy;

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public KpiStrategy getStrategy()
    {
        return strategy;
    }

    public void setStrategy(KpiStrategy strategy)
    {
        this.strategy = strategy;
    }

    /**
     * Returns the business event types that change values of this class.
     */
    public abstract Set<BusinessEventType> getRelevantBusinessEventTypes();

    @Override
    public int hashCode()
    {
        return identifier == null ? 0 : identifier.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof KpiClass))
        {
            return false;
        }
        KpiClass other = (KpiClass)obj;
        return identifier == null ? other.identifier == null : identifier.equals(other.identifier);
    }

    @Override
    public String toString()
    {
        return identifier;
    }
}
