package emds.epi.decl.partner;

import java.io.Serializable;

/**
 * The stored data of a partner scenario: the serialized scenario, kept apart from the PartnerScenario because it can be large.
 */
public class PartnerScenarioData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String identifier;
    private byte[] scenarioData;

    public PartnerScenarioData()
    {
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public byte[] getScenarioData()
    {
        return scenarioData;
    }

    public void setScenarioData(byte[] scenarioData)
    {
        this.scenarioData = scenarioData;
    }
}
