package emds.epi.decl.service;

import javax.xml.namespace.QName;

/**
 * A dynamic endpoint for an orchestra service, stored by the namespace and name of the service.
 */
public class DynamicOrchestraEndpoint extends DynamicEndpoint
{
    private static final long serialVersionUID = 1L;

    private String namespace;
    private String name;

    /**
     * @param namespace the namespace of the service.
     * @param name the name of the service.
     */
    public DynamicOrchestraEndpoint(String namespace, String name)
    {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the qualified name of the service.
     */
    public QName getServiceName()
    {
        return new QName(namespace == null ? "" : namespace, name);
    }

    @Override
    public String toString()
    {
        return getServiceName().toString();
    }
}
