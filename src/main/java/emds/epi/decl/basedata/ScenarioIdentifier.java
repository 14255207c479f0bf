/*
 * Holds one scenario string that getScenario, getUniqueIdent and toString all return unchanged, so
 * the identifier is the scenario value itself. Equality and hash code depend only on that string.
 */
package emds.epi.decl.basedata;

import java.io.Serializable;

/**
 * Identifies a deployed scenario by its unique identifier.
 */
public class ScenarioIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String scenario;

    public ScenarioIdentifier()
    {
    }

    public ScenarioIdentifier(String scenario)
    {
        this.scenario = scenario;
    }

    /**
     * Returns the scenario identifier.
     */
    public String getScenario()
    {
        return scenario;
    }

    public void setScenario(String scenario)
    {
        this.scenario = scenario;
    }

    /**
     * Returns the unique identifier of the scenario.
     */
    public String getUniqueIdent()
    {
        return scenario;
    }

    @Override
    public int hashCode()
    {
        // A null scenario hashes to 0, which keeps hashCode consistent with equals, where two null
        // scenarios are equal.
        return scenario == null ? 0 : scenario.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        // A null argument fails instanceof too, so equals(null) returns false.
        if (!(obj instanceof ScenarioIdentifier))
        {
            return false;
        }
        String other = ((ScenarioIdentifier)obj).scenario;
        return scenario == null ? other == null : scenario.equals(other);
    }

    @Override
    public String toString()
    {
        return scenario;
    }
}
