package emds.epi.decl.server.esb.monitor.data;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.process.ProcessModell;
import java.io.Serializable;

/**
 * A process model that sends or receives a signal.
 */
public class SignalPartner implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** name of the process model */
    private String processModelName;

    /** reference to the process model */
    private Reference<ProcessModell> processModellRef;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public SignalPartner()
    {
    }

    public String getProcessModelName()
    {
        return processModelName;
    }

    public void setProcessModelName(String processModelName)
    {
        this.processModelName = processModelName;
    }

    public Reference<ProcessModell> getProcessModellRef()
    {
        return processModellRef;
    }

    public void setProcessModellRef(Reference<ProcessModell> processModellRef)
    {
        this.processModellRef = processModellRef;
    }
}
