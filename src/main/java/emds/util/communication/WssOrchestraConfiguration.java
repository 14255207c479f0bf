package emds.util.communication;

import java.io.Serializable;

/**
 * WS-Security settings of a SOAP endpoint, handed to the outbound HTTP handler as the "WSS_CONFIG"
 * configuration property.
 */
public class WssOrchestraConfiguration implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** true if the messages of the endpoint are secured with WS-Security */
    private boolean securityEnabled;

    /**
     * Creates an unconfigured instance; see {@link #initWithDefaults()}.
     */
    public WssOrchestraConfiguration()
    {
    }

    /**
     * Sets the defaults of a new endpoint: messages are sent without WS-Security.
     */
    public void initWithDefaults()
    {
        securityEnabled = false;
    }

    public boolean isSecurityEnabled()
    {
        return securityEnabled;
    }

    public void setSecurityEnabled(boolean securityEnabled)
    {
        this.securityEnabled = securityEnabled;
    }
}
