package emds.util.wsdl;

/**
 * A <code>wsdl:import</code>: the namespace and location of an imported WSDL document.
 */
public class WSDLImport
{
    private final String namespace;
    private final String uri;

    /**
     * @param namespace the namespace of the imported document
     * @param uri the location of the imported document
     */
    public WSDLImport(String namespace, String uri)
    {
        this.namespace = namespace;
        this.uri = uri;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public String getUri()
    {
        return uri;
    }

    @Override
    public String toString()
    {
        return namespace + " @ " + uri;
    }
}
