package emds.epi.decl.server.esb.monitor.data;

import java.io.Serializable;

/**
 * Namespace-qualified identifier of a signal, topic or process model as the ESB monitor shows it.
 */
public class ESBIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** namespace URI of the element */
    private String namespace;

    /** local name of the element */
    private String identifier;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ESBIdentifier()
    {
    }

    /**
     * Creates an instance with the given values.
     *
     * @param namespace the namespace
     * @param identifier the identifier
     */
    public ESBIdentifier(String namespace, String identifier)
    {
        this.namespace = namespace;
        this.identifier = identifier;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setNamespace(String namespace)
    {
        this.namespace = namespace;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }
}
