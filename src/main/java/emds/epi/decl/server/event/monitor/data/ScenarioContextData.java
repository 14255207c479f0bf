package emds.epi.decl.server.event.monitor.data;

import java.io.Serializable;

/**
 * The scenario context of a system event: scenario, processing and initiating element.
 */
public class ScenarioContextData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ScenarioContextData()
    {
    }
}
