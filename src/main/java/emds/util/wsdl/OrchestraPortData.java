package emds.util.wsdl;

/**
 * Port data of an Orchestra binding: the qualified name (local name and namespace) of the Orchestra
 * service the port addresses.
 */
public class OrchestraPortData extends ProtocollPortData
{
    private final String name;
    private final String namespace;

    /**
     * @param name the local name of the service
     * @param namespace the namespace of the service
     */
    public OrchestraPortData(String name, String namespace)
    {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName()
    {
        return name;
    }

    public String getNamespace()
    {
        return namespace;
    }
}
