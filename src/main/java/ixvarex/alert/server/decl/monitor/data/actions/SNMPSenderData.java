package ixvarex.alert.server.decl.monitor.data.actions;

/**
 * Transfer object of the alert action sending an SNMP trap.
 */
public class SNMPSenderData extends ActionData
{
    private static final long serialVersionUID = 1L;

    /** host receiving the trap */
    private String host;

    /** SNMP community */
    private String community;

    /** object identifier of the trap */
    private String snmpOid;

    /**
     * Creates an empty instance (needed by the webservice marshalling).
     */
    public SNMPSenderData()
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

    public String getCommunity()
    {
        return community;
    }

    public void setCommunity(String community)
    {
        this.community = community;
    }

    public String getSnmpOid()
    {
        return snmpOid;
    }

    public void setSnmpOid(String snmpOid)
    {
        this.snmpOid = snmpOid;
    }
}
