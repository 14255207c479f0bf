package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * The typed timing of a timer, for display and update.
 */
public class TimingData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public TimingData()
    {
    }
}
