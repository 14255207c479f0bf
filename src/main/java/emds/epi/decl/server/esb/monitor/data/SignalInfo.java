package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;
import java.util.List;

/**
 * Technical details of a compiled signal (channel) with its senders and receivers.
 */
public class SignalInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** identifier of the signal */
    private ESBIdentifier signalName;

    /** process models that receive the signal */
    private List<SignalPartner> receiver;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public SignalInfo()
    {
    }

    public ESBIdentifier getSignalName()
    {
        return signalName;
    }

    public void setSignalName(ESBIdentifier signalName)
    {
        this.signalName = signalName;
    }

    public List<SignalPartner> getReceiver()
    {
        return receiver;
    }

    public void setReceiver(List<SignalPartner> receiver)
    {
        this.receiver = receiver;
    }
}
