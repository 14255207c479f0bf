package ixvarex.alert.server.decl.monitor.data.actions;

/**
 * Transfer object of the alert action writing a system event.
 */
public class SystemEventWriterData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /** type of the written system event */
    private String eventType;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public SystemEventWriterData()
    {
    }

    public String getEventType()
    {
        return eventType;
    }

    public void setEventType(String eventType)
    {
        this.eventType = eventType;
    }
}
