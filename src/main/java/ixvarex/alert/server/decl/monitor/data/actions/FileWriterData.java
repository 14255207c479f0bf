package ixvarex.alert.server.decl.monitor.data.actions;

/**
 * Transfer object of the alert action writing to a file.
 */
public class FileWriterData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /** path of the file written to */
    private String filepath;

    /** character encoding of the file */
    private String encoding;

    /** line separator style: "Windows", "Unix" or "MacOS" */
    private String newline;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public FileWriterData()
    {
    }

    public String getFilepath()
    {
        return filepath;
    }

    public void setFilepath(String filepath)
    {
        this.filepath = filepath;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    public String getNewline()
    {
        return newline;
    }

    public void setNewline(String newline)
    {
        this.newline = newline;
    }
}
