package emds.epi.decl.server.timer.monitor.data;

import java.io.Serializable;

/**
 * A day marked by a business calendar.
 */
public class CalendarEntry implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public CalendarEntry()
    {
    }
}
