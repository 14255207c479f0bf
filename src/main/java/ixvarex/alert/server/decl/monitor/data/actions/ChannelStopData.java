package ixvarex.alert.server.decl.monitor.data.actions;

/**
 * Transfer object of the alert action stopping (or starting) a channel; it has no configuration of its own.
 */
public class ChannelStopData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ChannelStopData()
    {
    }
}
