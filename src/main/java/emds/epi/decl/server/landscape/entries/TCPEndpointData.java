/*
 * Describes a listening TCP endpoint: a connection count, a port, connection and idle timeouts, a
 * security protocol, a caller-authentication flag, a trusted-signer credential and a
 * send-accepted-issuers flag shown as Use Truststore. intAddProperties writes the numeric and
 * choice settings as rows, and intSetProperties parses them back by the same names, with yes and
 * no standing for the booleans. The trusted signer is set only through its setter or copyState.
 * When it is present, both reference methods report it after the base class's references.
 */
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
import emds.util.ssl.SecurityProtocol;

import java.util.List;

public class TCPEndpointData extends EnvironmentEntry {
    /**
     * Row names are used both for writing rows and for matching incoming ones, so renaming one
     * makes rows stored under the old name be ignored.
     */
    private static final String PROPERTY_CONNECTION = "Connection";
    private static final String PROPERTY_PORT = "Port";
    private static final String PROPERTY_CONNECTION_TIMEOUT = "Connection timeout";
    private static final String PROPERTY_IDLE_TIME = "IdleTime";
    private static final String PROPERTY_PROTOCOL = "Protocol";
    private static final String PROPERTY_AUTH_CALLER = "Authenticate";
    private static final String PROPERTY_SEND_ACCEPTED_ISSUERS = "Use Truststore";

    private int connection;
    private int port;
    private int connectionTimeout;
    private int idleTimeout;
    /**
     * No default is set here; getProtocol reports null as TCP, so a fresh entry shows TCP.
     */
    private SecurityProtocol protocol;
    private boolean authenticated;
    private NamedReference<Credential> trustedSigner;
    private boolean sendAcceptedIssuers = false;


    public TCPEndpointData(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException{
        super.copyState(target);
        // Throws ClassCastException unless target is a TCPEndpointData. The trusted-signer
        // reference is assigned, so both entries share the same object.
        TCPEndpointData targetEntry = (TCPEndpointData) target;
        targetEntry.connection = this.connection;
        targetEntry.port = this.port;
        targetEntry.connectionTimeout = this.connectionTimeout;
        targetEntry.idleTimeout = this.idleTimeout;
        targetEntry.protocol = this.protocol;
        targetEntry.authenticated = this.authenticated;
        targetEntry.trustedSigner = this.trustedSigner;
        targetEntry.sendAcceptedIssuers = this.sendAcceptedIssuers;
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        if (trustedSigner != null) {
            // Resolves the signer alias against the scenario and appends the result after the base
            // references.
            AliasResolver.resolveAlias(scenario, Credential.class,  trustedSigner, referenceList);
        }
    }

    @Override
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
        super.getNamedReferences(scenario, referenceList);
        if (trustedSigner != null) {
            referenceList.add(trustedSigner);
        }
    }

    @Override
    public String getAddressInfo() {
        // Goes through getProtocol, so a null protocol is reported as TCP.
        String protocol = getProtocol().toString();
        // A port below 1 counts as unset and only the protocol text is returned; port 0 gives the
        // protocol text alone, and port 9000 gives the protocol text followed by :9000.
        if (port < 1) {
            return protocol;
        }
        return protocol + ":" + Integer.toString(port);
    }

    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException {
        // Numbers are written with Integer.toString so that intSetProperties can parse them back
        // with Integer.parseInt.
        props.add(new LandscapeEntryValue(PROPERTY_CONNECTION, Integer.toString(connection), "Number of parallel connections", 1, false));
        props.add(new LandscapeEntryValue(PROPERTY_PORT, Integer.toString(port), "Listener port", 1, false));
        props.add(new LandscapeEntryValue(PROPERTY_CONNECTION_TIMEOUT, Integer.toString(connectionTimeout), "Connection timeout", 1, false));
        props.add(new LandscapeEntryValue(PROPERTY_IDLE_TIME, Integer.toString(idleTimeout), "Max idle timeout", 1, false));
        // The protocol is written as the constant's name, with every SecurityProtocol value
        // offered as an option.
        props.add(new LandscapeEntryValue(PROPERTY_PROTOCOL, getProtocol().name(), "Protocol", 2, EnvironmentHelper.buildOptions(SecurityProtocol.values()),  false));
        props.add(new LandscapeEntryValue(PROPERTY_AUTH_CALLER, isAuthenticated() ? "yes" : "no", "authenticate caller", 2, EnvironmentHelper.buildOptions(false, new String[]{"yes", "no"}),  false));
        // The booleans are written as yes or no to match the two options offered.
        props.add(new LandscapeEntryValue(PROPERTY_SEND_ACCEPTED_ISSUERS, isSendAcceptedIssuers() ? "yes" : "no", "authenticate caller", 2, EnvironmentHelper.buildOptions(false, new String[]{"yes", "no"}),  false));
    }

    @Override
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
        // Rows are matched by exact name, unknown names are ignored and mode is not used.
        for (LandscapeEntryValue entry : properties) {
            String propertyName = entry.getName();
            if (propertyName.equals(PROPERTY_CONNECTION)) {
                // parseInt throws NumberFormatException on a null or non-numeric value, which ends
                // the loop with earlier rows already applied.
                connection = Integer.parseInt(entry.getValue());
            } else if (propertyName.equals(PROPERTY_PORT)) {
                port = Integer.parseInt(entry.getValue());
            }
            // A second if chain starts here; since each property name is distinct, a row still
            // matches at most one branch across both chains.
            if (propertyName.equals(PROPERTY_CONNECTION_TIMEOUT)) {
                connectionTimeout = Integer.parseInt(entry.getValue());
            } else if (propertyName.equals(PROPERTY_IDLE_TIME)) {
                idleTimeout = Integer.parseInt(entry.getValue());
            } else if (propertyName.equals(PROPERTY_PROTOCOL)) {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null.
                protocol = SecurityProtocol.valueOf(entry.getValue());
            } else if (propertyName.equals(PROPERTY_AUTH_CALLER)) {
                // Only the exact value yes sets the flag; anything else, including null, clears
                // it.
                authenticated = "yes".equals(entry.getValue());
            } else if (propertyName.equals(PROPERTY_SEND_ACCEPTED_ISSUERS)) {
                sendAcceptedIssuers = "yes".equals(entry.getValue());
            }
        }
    }

    public int getConnection() {
        return connection;
    }

    public void setConnection(int connectionCount) {
        this.connection = connectionCount;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getIdleTimeout() {
        return idleTimeout;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public boolean isSecureConnection() {
        // A null protocol and TCP both count as not secure, and any other constant counts as
        // secure.
        if (protocol == null) {
            return false;
        }
        return protocol != SecurityProtocol.TCP;
    }

    public SecurityProtocol getProtocol() {
        if (protocol == null) {
            return SecurityProtocol.TCP;
        }
        return protocol;
    }

    public void setProtocol(SecurityProtocol protocol) {
        this.protocol = protocol;
    }

    public NamedReference<Credential> getTrustedSigner() {
        return trustedSigner;
    }

    public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
        this.trustedSigner = trustedSigner;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isSendAcceptedIssuers() {
        return sendAcceptedIssuers;
    }

    public void setSendAcceptedIssuers(boolean sendAcceptedIssuers) {
        this.sendAcceptedIssuers = sendAcceptedIssuers;
    }
}
