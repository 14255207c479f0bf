package emds.epi.decl.partner;

import java.io.Serializable;

/**
 * The stored data of a partner scenario: the serialized scenario, kept apart from the PartnerScenario because it can be large.
 */
public class PartnerScenarioData implements Serializable
{
    private static final long serialVersionUID = 1L;

    public PartnerScenarioData()
    {
    }
}
