package ixvarex.alert.server.decl.monitor.data.actions;

/**
 * Transfer object of the alert action writing a log entry.
 */
public class LogWriterData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /** level of the log entry */
    private String logLevel;

    /** name of the logger written to */
    private String loggerName;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public LogWriterData()
    {
    }

    public String getLogLevel()
    {
        return logLevel;
    }

    public void setLogLevel(String logLevel)
    {
        this.logLevel = logLevel;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public void setLoggerName(String loggerName)
    {
        this.loggerName = loggerName;
    }
}
