package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.landscapedirectory.EnvironmentHelper;
import emds.epi.impl.modell.AliasResolver;

import java.util.List;

@SuppressWarnings("serial")
public class LDAPData extends EnvironmentEntry
{
    private static final String PROPERTY_HOST = "Host";
    private static final String PROPERTY_PORT = "Port";
    private static final String PROPERTY_FACTORY_CLASS = "FactoryClass";
    private static final String PROPERTY_SECURITY_PROTOCOL = "SecurityProtocol";
    private static final String PROPERTY_SECURITY_AUTHENTICATION = "SecurityAuthentication";

    private String factory;
    private String host;
    private int port;
    private String securityProtocol;
    private String securityAuthentication = "simple";
    private NamedReference<Credential> trustee;

    /**
     * Defaults to the JDK's LDAP context factory, port 389, simple authentication and no security
     * protocol.
     */
    public LDAPData(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
        this.factory = "com.sun.jndi.ldap.LdapCtxFactory";
        this.securityProtocol = null;
        this.port = 389;
        this.securityAuthentication = "simple";
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException
    {
        super.copyState(target);

        // The cast requires target to be an LDAPData; the trustee reference is then shared, not
        // duplicated.
        LDAPData targetEntry = (LDAPData) target;
        targetEntry.factory = this.factory;
        targetEntry.host = this.host;
        targetEntry.port = this.port;
        targetEntry.securityProtocol = this.securityProtocol;
        targetEntry.securityAuthentication = this.securityAuthentication;
        targetEntry.trustee = this.trustee;
    }

    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException
    {
        // The trustee is not part of the property list, so it changes only through setTrustee or
        // copyState.
        props.add(new LandscapeEntryValue( PROPERTY_HOST, this.host, "Name or IP address of target system",
        		0, false));
        props.add(new LandscapeEntryValue( PROPERTY_PORT, Integer.toString(this.port), "Listener port",
        		1, false));
        props.add(new LandscapeEntryValue( PROPERTY_FACTORY_CLASS, this.factory, "InitialContext factory class",
        		0, false));
        props.add(new LandscapeEntryValue( PROPERTY_SECURITY_PROTOCOL, this.securityProtocol, "Security protocol",
        		2, EnvironmentHelper.buildOptions(true, new String[]{"ssl"}), false));
        props.add(new LandscapeEntryValue( PROPERTY_SECURITY_AUTHENTICATION, this.securityAuthentication, "Security authentication",
        		2, EnvironmentHelper.buildOptions(true, new String[]{ "simple", "GSSAPI"}), false));
    }

    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException
    {
        for (LandscapeEntryValue entry : properties)
        {
            if( entry.getName().equals( PROPERTY_HOST))
            {
                this.host = entry.getValue();
            }
            else if( entry.getName().equals( PROPERTY_PORT))
            {
                // Integer.parseInt throws NumberFormatException for empty or non-numeric text, and
                // properties applied earlier in the list stay applied.
                int port = Integer.parseInt(entry.getValue());
                setPort(port);
            }
            else if( entry.getName().equals( PROPERTY_FACTORY_CLASS))
            {
                setFactory(entry.getValue());
            }
            else if (entry.getName().equals(PROPERTY_SECURITY_PROTOCOL))
            {
                // Only the exact value "ssl" is kept; anything else, such as "SSL" or an empty
                // string, clears the security protocol.
                if( entry.getValue() != null && entry.getValue().equals("ssl"))
                    setSecurityProtocol(entry.getValue());
                else
                    setSecurityProtocol(null);
            }
            else if (entry.getName().equals(PROPERTY_SECURITY_AUTHENTICATION))
            {
                // A null value resets to "simple"; any other string is stored unchanged.
                if( entry.getValue() != null)
                    setSecurityAuthentication(entry.getValue());
                else
                    setSecurityAuthentication("simple");
            }
        }
    }

    public String getURL()
    {
        return "ldap://" + this.host + ':' + this.port;
    }
    @Override
    public String getAddressInfo()
    {
        // Returns null while no host is set, instead of a URL containing the text "null".
        return this.host == null ? null : getURL();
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
    public String getFactory()
    {
        return factory;
    }
    public void setFactory(String factory)
    {
        this.factory = factory;
    }
    public String getSecurityProtocol()
    {
        return securityProtocol;
    }
    public void setSecurityProtocol(String securityProtocol)
    {
        this.securityProtocol = securityProtocol;
    }
    public NamedReference<Credential> getTrustee()
    {
        return trustee;
    }
    public void setTrustee(NamedReference<Credential> trustee)
    {
        this.trustee = trustee;
    }

    /**
     * Adds the base references, then passes the trustee to AliasResolver.resolveAlias for the
     * Credential type.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        super.getReferenceElements( scenario, referenceList);
        AliasResolver.resolveAlias( scenario, Credential.class, trustee, referenceList);
    }

	public String getSecurityAuthentication() {
		return securityAuthentication;
	}

	public void setSecurityAuthentication(String securityAuthentication) {
		this.securityAuthentication = securityAuthentication;
	}

    /**
     * Reports the trustee only when it is set.
     */
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList)
    {
	    if( this.trustee != null)
	    {
	    	referenceList.add( this.trustee);
	    }
    }

    /**
     * A null mechanism counts as simple; otherwise only the exact string "simple" does, so
     * "GSSAPI" gives false.
     */
    public boolean isSimpleAuthentication() {

    	  boolean isSimple = true;

    	  if( getSecurityAuthentication() != null ) {
    		  isSimple =  getSecurityAuthentication().equals("simple");
    	  }

    	  return isSimple;
    }
}
