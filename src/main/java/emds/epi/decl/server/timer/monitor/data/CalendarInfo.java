package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * Name and kind of a business calendar.
 */
public class CalendarInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public CalendarInfo()
    {
    }
}
