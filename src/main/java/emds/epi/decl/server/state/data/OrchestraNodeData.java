/*
 * Mutable serializable bean holding one node's entry: name, group, instance name, connection
 * target (host, port, SSL flag), the user and password to call it with, and a local flag. After
 * the no-argument constructor every field holds its Java default (null, 0 or false) and is filled
 * only through its setter. No field is checked, and none is derived from another.
 */
package emds.epi.decl.server.state.data;

import java.io.Serializable;

/**
 * A node of the installation as the node table stores it: its name and group, its instance, its address and the user to call it with.
 */
public class OrchestraNodeData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String group;
    private String instanceName;
    private String host;
    /**
     * Plain int with no range check; it stays 0 until setPort is called.
     */
    private int port;
    private boolean useSSL;
    private String user;
    /**
     * Stored, returned and serialized exactly as given, since the field is not transient.
     */
    private String password;
    /**
     * Not derived from host or name; it stays false unless setLocal(true) is called.
     */
    private boolean local;

    public OrchestraNodeData()
    {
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

    public String getInstanceName()
    {
        return instanceName;
    }

    public void setInstanceName(String instanceName)
    {
        this.instanceName = instanceName;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isUseSSL()
    {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL)
    {
        this.useSSL = useSSL;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public boolean isLocal()
    {
        return local;
    }

    public void setLocal(boolean local)
    {
        this.local = local;
    }

    /**
     * Returns only the name, so a bean without a name prints as "null" and two entries with the
     * same name look alike.
     */
    @Override
    public String toString()
    {
        return name;
    }
}
