package emds.epi.decl.service;

/**
 * A dynamic endpoint for a Java component instance, stored by its instance name.
 */
public class DynamicJavaEndpoint extends DynamicEndpoint
{
    private static final long serialVersionUID = 1L;

    private String instanceName;

    /**
     * @param instanceName the name of the component instance.
     */
    public DynamicJavaEndpoint(String instanceName)
    {
        this.instanceName = instanceName;
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    @Override
    public String toString()
    {
        return "java:" + instanceName;
    }
}
