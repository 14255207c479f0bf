package emds.epi.decl.monitor;

import java.io.Serializable;

/**
 * A web plugin of the server: a page of the monitor, registered under a name within a group.
 */
public class WebPlugin implements Serializable
{
    private static final long serialVersionUID = 1L;

    public WebPlugin()
    {
    }
}
