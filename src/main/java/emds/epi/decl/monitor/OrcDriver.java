package emds.epi.decl.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A driver of the resource adapter list (config/resource_adapter.xml): its name, its attributes and
 * its properties with their descriptions.
 */
public class OrcDriver implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private Map<String, String> attributes = new HashMap<String, String>();
    private Map<String, String> properties = new HashMap<String, String>();

    public OrcDriver()
    {
    }

    /**
     * @param name the driver name
     * @param attributes the driver attributes (for example typ, class), name to value
     * @param properties the connection properties, name to description
     */
    public OrcDriver(String name, Map<String, String> attributes, Map<String, String> properties)
    {
        this.name = name;
        setAttributes(attributes);
        setProperties(properties);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = attributes != null ? attributes : new HashMap<String, String>();
    }

    public Map<String, String> getProperties()
    {
        return properties;
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties != null ? properties : new HashMap<String, String>();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
