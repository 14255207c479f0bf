package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;

/**
 * One variable of a signalled event, as shown by the ESB monitor.
 */
public class SignalVariable implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** name of the variable */
    private String key;

    /** value of the variable as text */
    private String value;

    /** true if the value is a reference to a stored message */
    private boolean messageReference;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public SignalVariable()
    {
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean isMessageReference()
    {
        return messageReference;
    }

    public void setMessageReference(boolean messageReference)
    {
        this.messageReference = messageReference;
    }
}
