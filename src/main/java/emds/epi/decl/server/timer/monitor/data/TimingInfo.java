package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * A registered timer with its owner and its timing as text.
 */
public class TimingInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public TimingInfo()
    {
    }
}
