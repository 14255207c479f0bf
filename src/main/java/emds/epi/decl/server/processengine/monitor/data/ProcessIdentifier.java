package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * Identifies a process instance together with the cluster node it runs on.
 */
public class ProcessIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** identifier of the process instance */
    private String processID;

    /** cluster node of the process instance */
    private String node;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ProcessIdentifier()
    {
    }

    /**
     * Creates an instance with the given values.
     *
     * @param processID the processID
     * @param node the node
     */
    public ProcessIdentifier(String processID, String node)
    {
        this.processID = processID;
        this.node = node;
    }

    public String getProcessID()
    {
        return processID;
    }

    public void setProcessID(String processID)
    {
        this.processID = processID;
    }

    public String getNode()
    {
        return node;
    }

    public void setNode(String node)
    {
        this.node = node;
    }
}
