package ixvarex.alert.server.decl.monitor.data.actions;

/**
 * Transfer object of the alert action sending an email: mail server access and addresses.
 */
public class EmailSenderData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /** host of the mail server */
    private String host;

    /** port of the mail server */
    private int port;

    /** user to log in to the mail server */
    private String user;

    /** password data of the user (see TwoWayPassword) */
    private String password;

    /** address the email is sent to */
    private String receiver;

    /** address the email is sent from */
    private String sender;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public EmailSenderData()
    {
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

    public String getReceiver()
    {
        return receiver;
    }

    public void setReceiver(String receiver)
    {
        this.receiver = receiver;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }
}
