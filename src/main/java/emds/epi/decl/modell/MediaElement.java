/*
 * Scenario element whose getType returns the fixed TYPE_NAME, and whose getReference builds a new
 * Reference typed to MediaElement around this element on each call.
 */
package emds.epi.decl.modell;

/**
 * A document of the scenario's document library (group "MediaElement").
 */
public class MediaElement extends ScenarioElementImpl
{
    public static final String TYPE_NAME = "MediaElement";

    public MediaElement(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    @Override
    public String getType()
    {
        return TYPE_NAME;
    }

    @Override
    public Reference<MediaElement> getReference()
    {
        return new Reference<MediaElement>(this);
    }
}
