/*
 * Describes an FTP, SFTP or FTPS server entry, adding protocol, initial directory, authentication,
 * timeouts, connection and security modes, a trusted-server credential and an optional proxy to
 * the host and port data of BaseTCPData. intAddProperties turns this state into named
 * LandscapeEntryValue items with option lists. intSetProperties reads such a list back by matching
 * the same name constants and labels, so the two methods must agree on every name and option
 * string. A stored port of 0 falls back to the protocol's default port, which getURI and
 * getAddressInfo use when building the address. copyState copies every field onto another
 * FtpServer, and the reference methods report the trustee and proxy to callers that collect
 * scenario references.
 */
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.EnvironmentEntry;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.data.EntryOption;
import emds.epi.decl.server.landscape.data.LandscapeEntryValue;
import emds.epi.impl.landscapedirectory.EnvironmentHelper;
import emds.epi.impl.modell.AliasResolver;
import emds.util.Enums;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class FtpServer extends BaseTCPData
{
    /**
     * The ordinal of each constant indexes AUTH_MODES, so the enum and that array must keep the
     * same order.
     */
    public enum AuthenticationMode
    {
        FTP_USER_PASSOWRD,
        FTP_CERTIFICATE
    }

    /**
     * Display labels for AuthenticationMode, indexed by ordinal: "Password" maps to
     * FTP_USER_PASSOWRD and "Certificate" to FTP_CERTIFICATE.
     */
    static final String AUTH_MODES[] = {"Password", "Certificate"};

    /**
     * The first label, "FTP", is the initial protocol; getDefaultPort and intAddProperties compare
     * against these exact, case-sensitive strings.
     */
    static final String PROTOCOLS[] = {"FTP", "SFTP", "FTPS"};

    static final String MODE_ACTIVE = "active";
    static final String MODE_PASSIVE = "passive";
    /**
     * intSetProperties treats only "active" as active mode, so any other stored value, including
     * null, means passive.
     */
    static final String CONNECT_MODES[] = {MODE_ACTIVE, MODE_PASSIVE};

    static final String CONN_KEEP = "Keep connection for later use";
    static final String CONN_DISCONNECT = "Disconnect after use";
    /**
     * Only CONN_DISCONNECT sets disconnectAfterUse; any other value keeps the connection.
     */
    static final String KEEP_MODES[] = {CONN_KEEP, CONN_DISCONNECT};




    /**
     * Property names shared by intAddProperties and intSetProperties; renaming one stops stored
     * property lists from matching it.
     */
    private static final String PROPERTY_ROOT_DIR = "Directory";
    private static final String PROPERTY_PROTOCOL = "Protocol";
    private static final String PROPERTY_AUTH_TYPE = "Authentication";
    private static final String PROPERTY_TRUSTED_SRV = "Trusted server";

    private static final String PROPERTY_CONNECT_MODE = "Mode";
    private static final String PROPERTY_SECURITY_PROTOCOL = "Security protocol";
    private static final String PROPERTY_SECURITY_MODE = "Security mode";
    private static final String PROPERTY_KEEP_CONN = "Persistence";

    private static final String PROPERTY_CONNECT_TIMEOUT = "Connection Timeout (seconds)";
    private static final String PROPERTY_DATA_TIMEOUT = "Data Timeout (seconds)";
    private static final String PROPERTY_COMMAND_TIMEOUT = "Command Timeout (seconds)";
    private static final String PROPERTY_PROXY = "Proxy";


    /**
     * Returns the usual port for a protocol name: FTP gives 21, FTPS gives 990 in implicit mode
     * and 21 otherwise, SFTP gives 22, and any other name gives 0. The match is case-sensitive, so
     * "ftp" also gives 0.
     */
    public static int getDefaultPort(String protocol, boolean isImplicitMode)
    {
        if (protocol.equals("FTP"))
            return 21;
        else if (protocol.equals("FTPS"))
            return isImplicitMode ? 990 : 21;
        else if (protocol.equals("SFTP"))
            return 22;

        return 0;
    }

    private String protocol = PROTOCOLS[0];
    private String initialDirectory = "";
    private AuthenticationMode authMode;
    /**
     * Timeout defaults in seconds; intSetProperties falls back to these same values when a timeout
     * is empty, unparsable or not positive.
     */
    private int connectTimeout = 40;
    private int dataTimeout = 20;
    private int commandTimeout = 20;


    /**
     * These FTPS settings are offered in the property list only while the protocol is FTPS, but
     * they keep their values when the protocol changes.
     */
    private boolean implicitSecurityMode;
    private String securityProtocol;
    private boolean activeMode;
    /**
     * Credential of the trusted server, looked up by local id from the property value in
     * intSetProperties.
     */
    private NamedReference<Credential> trustee;


    private boolean disconnectAfterUse;
    /**
     * Null when no proxy is chosen; the property list then selects the "<No proxy>" option, whose
     * value is null.
     */
    private Reference<ProxyServerData> proxy;

    public FtpServer(String processSenarioID, long ID)
    {
        super(processSenarioID, ID);
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException
    {
        super.copyState(target);

        // The cast requires target to be an FtpServer; any other entry type throws
        // ClassCastException.
        FtpServer targetEntry = (FtpServer) target;

        targetEntry.protocol = this.protocol;
        targetEntry.initialDirectory = this.initialDirectory;

        targetEntry.authMode = this.authMode;

        targetEntry.securityProtocol = this.securityProtocol;
        targetEntry.implicitSecurityMode = this.implicitSecurityMode;

        // The trustee and proxy references are assigned, not duplicated, so both entries then
        // share the same reference objects.
        targetEntry.trustee = this.trustee;
        targetEntry.activeMode = this.activeMode;
        targetEntry.connectTimeout = this.connectTimeout;
        targetEntry.dataTimeout = this.dataTimeout;
        targetEntry.commandTimeout = this.commandTimeout;
        targetEntry.disconnectAfterUse = this.disconnectAfterUse;
        targetEntry.proxy = this.proxy;
    }

    public URI getURI() throws URISyntaxException
    {
        // Uses the protocol as scheme, with host, effective port and directory. URI rejects a
        // non-empty path that does not start with a slash when a host is given, so a directory
        // such as "pub" throws URISyntaxException.
        return new URI(this.protocol, null, this.host, getPort(), this.initialDirectory, null, null);
    }

    @Override
    public String getAddressInfo()
    {
        try
        {
            URI uri = getURI();
            return uri.toString();
        }
        catch (URISyntaxException e)
        {
            return "ftp://" + this.host + ':' + getPort() + '/' + this.initialDirectory;
        }
    }

    public int getPort()
    {
        // A base port of 0 counts as unset and is replaced by the protocol default, e.g. SFTP with
        // port 0 gives 22, and FTPS in implicit mode gives 990.
        int p = super.getPort();
        if (p == 0)
            p = getDefaultPort( this.protocol, this.implicitSecurityMode);

        return p;
    }
    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException
    {
        super.intAddProperties(props);
        // Every option list here is built from the same label arrays that intSetProperties
        // compares against.
        props.add(new LandscapeEntryValue(PROPERTY_PROTOCOL, this.protocol, "Protocol",
        		2, EnvironmentHelper.buildOptions(false, PROTOCOLS), false));
        // A missing trustee is shown as "<empty>"; the choices come from the scenario's
        // TRUSTED_SERVER options.
        props.add(new LandscapeEntryValue( PROPERTY_TRUSTED_SRV, this.trustee != null ? this.trustee.getUniqueName() : "<empty>", "Credential",
        		2,
        		EnvironmentHelper.getOptionList(getProcessScenarioID(), true, "TRUSTED_SERVER"), false));
        props.add(new LandscapeEntryValue(PROPERTY_ROOT_DIR, this.initialDirectory, "Path to the initial directory",
        		0, false));
        // A null authMode is shown as an empty string, which intSetProperties reads back as null
        // instead of raising an error.
        props.add(new LandscapeEntryValue( PROPERTY_AUTH_TYPE, this.authMode != null ? AUTH_MODES[this.authMode.ordinal()] : "",
        		"Authentication type", 2, EnvironmentHelper.buildOptions(false, AUTH_MODES), false));
        props.add(new LandscapeEntryValue(PROPERTY_CONNECT_TIMEOUT, Integer.toString(getConnectTimeout()),
                "Connection Timeout", 1, false));
        props.add(new LandscapeEntryValue(PROPERTY_DATA_TIMEOUT, Integer.toString(getDataTimeout()),
                "Data Timeout", 1, false));
        props.add(new LandscapeEntryValue(PROPERTY_COMMAND_TIMEOUT, Integer.toString(getCommandTimeout()),
                "Command Timeout", 1, false));

        // startsWith matches both FTP and FTPS but not SFTP, so only FTP and FTPS offer the
        // active/passive choice.
        if (protocol.startsWith( "FTP"))
        {
        	props.add(new LandscapeEntryValue(PROPERTY_CONNECT_MODE, this.activeMode ? MODE_ACTIVE : MODE_PASSIVE, "Connection mode",
        			2, EnvironmentHelper.buildOptions(false, CONNECT_MODES), false));
        }
        if (protocol.equals("FTPS"))
        {
        	props.add(new LandscapeEntryValue( PROPERTY_SECURITY_PROTOCOL, this.securityProtocol, "Security protocol",
        			2, EnvironmentHelper.buildOptions(false, new String[]{"SSL", "TLS"}), false));
        	props.add(new LandscapeEntryValue( PROPERTY_SECURITY_MODE, this.implicitSecurityMode ? "implicit" : "explicit",
        			"Security mode", 2,
        			EnvironmentHelper.buildOptions(false, new String[]{"explicit", "implicit"}), false));
        }
        // Proxy choices start with "<No proxy>" carrying a null value, followed by each
        // ProxyServerData of the scenario keyed by its qualified name string; intSetProperties
        // parses that string back with QName.valueOf.
        List<EntryOption> options = new ArrayList<EntryOption>();
        
        PersistenceService persistenceService = ( PersistenceService)ServiceRegistry.getServiceInstance( "PersistenceService", PersistenceService.class);
        ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader( getProcessScenarioID());
        
        options.add(new EntryOption( "<No proxy>", null));
        
        List<ScenarioElementInfo<ProxyServerData>> infos = null;
        // Without a reader for this scenario only the "<No proxy>" option is offered.
        if (scenarioReader != null) {
        	infos = scenarioReader.getInfos( ProxyServerData.class);
        }

        if( infos != null )
        {
        	for( ScenarioElementInfo<ProxyServerData> proxyInfo : infos )
        	{
        		options.add(new EntryOption( proxyInfo.getName(), proxyInfo.getReference().getQualifiedName().toString()));
        	}
        }
                
        props.add(new LandscapeEntryValue( PROPERTY_PROXY, this.proxy == null ? null : this.proxy.getQualifiedName().toString(),
        		"Proxy server", 2,
        		options, false));        

        props.add(new LandscapeEntryValue( PROPERTY_KEEP_CONN, this.disconnectAfterUse ? CONN_DISCONNECT : CONN_KEEP,
        		"Keep or close connection after use", 2,
        		EnvironmentHelper.buildOptions(false, KEEP_MODES), false));
    }
    @Override
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException
    {
        // The base class handles its own properties first; the loop below ignores names it does
        // not recognise.
        super.intSetProperties(properties, mode);

        for (LandscapeEntryValue entry : properties)
        {
            String propertyName = entry.getName();
            if( propertyName.equals( PROPERTY_PROTOCOL))
            {
                this.protocol = entry.getValue();
            }
            else if( propertyName.equals( PROPERTY_CONNECT_MODE))
            {
                this.activeMode = MODE_ACTIVE.equals( entry.getValue());
            }
            else if( propertyName.equals( PROPERTY_KEEP_CONN))
            {
                this.disconnectAfterUse = CONN_DISCONNECT.equals( entry.getValue());
            }
            else if( propertyName.equals( PROPERTY_ROOT_DIR))
            {
                this.initialDirectory = entry.getValue();
            }
            else if( propertyName.equals( PROPERTY_AUTH_TYPE))
            {
                // Maps the label back to the enum through its index in AUTH_MODES. A null or empty
                // value clears authMode, which getAuthMode then reports as FTP_USER_PASSOWRD. Any
                // other unmatched text throws TechnicalException, and properties applied earlier
                // in the same list stay applied.
                AuthenticationMode newMode = null;
                for( int i = 0; i < AUTH_MODES.length; i++)
                {
                    if (AUTH_MODES[i].equals(entry.getValue()))
                    {
                        newMode = Enums.fromOrdinal( i, AuthenticationMode.class);
                        break;
                    }
                }
                if (newMode == null && entry.getValue() != null && entry.getValue().length() > 0)
                {
                    throw new TechnicalException("Invalid authentication type given. Only \"Password\" or \"Certificate\" is allowed", true);
                }

                this.authMode = newMode;
            }
            else if (propertyName.equals( PROPERTY_TRUSTED_SRV))
            {
                trustee = EnvironmentHelper.findReferenceByLocalId( getProcessScenarioID(), entry.getValue());
            }
            else if( propertyName.equals( PROPERTY_SECURITY_PROTOCOL))
            {
                this.securityProtocol = entry.getValue();
            }
            else if( propertyName.equals( PROPERTY_SECURITY_MODE))
            {
                // Only the exact string "implicit" selects implicit mode; anything else, including
                // null, means explicit.
                this.implicitSecurityMode = "implicit".equals( entry.getValue());
            }
            else if (propertyName.equals(PROPERTY_CONNECT_TIMEOUT))
            {
                // E.g. "0", "-5", "abc" or an empty value all yield the default 40.
                this.connectTimeout = safeParseInteger( entry.getValue(), 40);
            }
            else if (propertyName.equals(PROPERTY_DATA_TIMEOUT))
            {
                this.dataTimeout = safeParseInteger( entry.getValue(), 20);
            }
            else if (propertyName.equals(PROPERTY_COMMAND_TIMEOUT))
            {
                this.commandTimeout = safeParseInteger( entry.getValue(), 20);
            }
            else if( entry.getName().equals( PROPERTY_PROXY)
            		&& ( mode == 0 || mode == 1)) {
            	if( entry.getValue() != null ) {
            		this.proxy = ReferenceFactory.createReferenceFromQName( QName.valueOf( entry.getValue()), ProxyServerData.class);
            	} else {
            		this.proxy = null;
            	}
            }
        }
    }
    /**
     * Returns the parsed int when it is positive, otherwise defaultValue for null, empty,
     * non-numeric or non-positive text, e.g. ("15", 20) gives 15 and ("-1", 20) gives 20.
     */
    public static int safeParseInteger(String value, int defaultValue)
    {
        if (value == null || value.length() == 0)
            return defaultValue;

        try
        {
            int ival = Integer.parseInt(value);
            return ival <= 0 ? defaultValue : ival;
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }
    public String getProtocol()
    {
        return protocol;
    }
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }



    public boolean isActiveMode()
    {
        return activeMode;
    }
    public void setActiveMode(boolean activeMode)
    {
        this.activeMode = activeMode;
    }
    public String getInitialDirectory()
    {
        return initialDirectory;
    }
    public void setInitialDirectory(String initialDirectory)
    {
        this.initialDirectory = initialDirectory;
    }
    /**
     * A null authMode reads as FTP_USER_PASSOWRD, so callers never receive null.
     */
    public AuthenticationMode getAuthMode()
    {
        if (this.authMode == null)
            return AuthenticationMode.FTP_USER_PASSOWRD;
        return authMode;
    }
    public void setAuthMode(AuthenticationMode authMode)
    {
        this.authMode = authMode;
    }
    public NamedReference<Credential> getTrustee()
    {
        return trustee;
    }
    public void setTrustee(NamedReference<Credential> trustee)
    {
        this.trustee = trustee;
    }
    public boolean isImplicitSecurityMode()
    {
        return implicitSecurityMode;
    }
    public void setImplicitSecurityMode(boolean implicitSecurityMode)
    {
        this.implicitSecurityMode = implicitSecurityMode;
    }
    /**
     * A null securityProtocol reads as "SSL", while the property list shows the raw field, which
     * may be null.
     */
    public String getSecurityProtocol()
    {
        if (securityProtocol == null)
            return "SSL";
        return securityProtocol;
    }
    public void setSecurityProtocol(String securityProtocol)
    {
        this.securityProtocol = securityProtocol;
    }
    public boolean isDisconnectAfterUse()
    {
        return disconnectAfterUse;
    }
    public void setDisconnectAfterUse(boolean disconnectAfterUse)
    {
        this.disconnectAfterUse = disconnectAfterUse;
    }
    /**
     * Adds the base references, passes the trustee through AliasResolver.resolveAlias for
     * Credential, then adds the proxy only if one is set.
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        super.getReferenceElements(scenario, referenceList);
        AliasResolver.resolveAlias(scenario, Credential.class, this.trustee, referenceList);
        if(this.proxy != null) {
        	referenceList.add(this.proxy);
        }
    }
    /**
     * Reports the trustee only when it is set; the proxy is a plain Reference and is not listed
     * here.
     */
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList)
    {
        if (this.trustee != null)
            referenceList.add(this.trustee);
    }
    /**
     * Setters store the value as given, without the positive check that intSetProperties applies
     * through safeParseInteger.
     */
    public void setConnectTimeout(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }
    public int getConnectTimeout()
    {
        return connectTimeout;
    }
    public void setDataTimeout(int dataTimeout)
    {
        this.dataTimeout = dataTimeout;
    }
    public int getDataTimeout()
    {
        return dataTimeout;
    }
    public void setCommandTimeout(int commandTimeout)
    {
        this.commandTimeout = commandTimeout;
    }
    public int getCommandTimeout()
    {
        return commandTimeout;
    }

    public Reference<ProxyServerData> getProxy()
    {
    	return this.proxy;
    }

    public void setProxy( Reference<ProxyServerData> pProxy)
    {
    	this.proxy = pProxy;
    }
}
