package emds.epi.decl.partner;

import java.io.Serializable;

/**
 * A partner scenario (partner type): the scenario that partners of this type use, by its scenario identifier and current revision.
 */
public class PartnerScenario implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String identifier;
    private String name;
    private String revisionId;

    public PartnerScenario()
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

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getRevisionId()
    {
        return revisionId;
    }

    public void setRevisionId(String revisionId)
    {
        this.revisionId = revisionId;
    }

    /**
     * @return the name (shown and sorted by in the partner tree).
     */
    @Override
    public String toString()
    {
        return name != null ? name : (identifier == null ? "" : identifier);
    }
}
