package emds.epi.decl.server.processengine.monitor.data;

import java.io.Serializable;

/**
 * One logged step of a process token; nested tokens are shown indented by their depth.
 */
public class ProcessTokenInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** identifier of the token the step belongs to */
    private String token;

    /** source of the step */
    private int source;

    /** action of the step */
    private int action;

    /** information on the step (for a token start: the identifier of the nested token) */
    private String info;

    /** nesting depth of the token, computed for display */
    private int depth;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public ProcessTokenInfo()
    {
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public int getSource()
    {
        return source;
    }

    public void setSource(int source)
    {
        this.source = source;
    }

    public int getAction()
    {
        return action;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public String getInfo()
    {
        return info;
    }

    public void setInfo(String info)
    {
        this.info = info;
    }

    public int getDepth()
    {
        return depth;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }
}
