package emds.epi.decl.monitor;

import java.io.Serializable;

/**
 * A web plugin of the server: a page of the monitor, registered under a name within a group.
 */
public class WebPlugin implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String group;
    private String url;
    private String description;

    public WebPlugin()
    {
    }

    public WebPlugin(String name, String group, String url, String description)
    {
        this.name = name;
        this.group = group;
        this.url = url;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
