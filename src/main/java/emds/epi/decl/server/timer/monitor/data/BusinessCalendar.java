package emds.epi.decl.server.timer.monitor.data;

/**
 * A business calendar with the days it marks.
 */
public class BusinessCalendar extends CalendarInfo
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public BusinessCalendar()
    {
    }
}
