/*
 * Extends the base TCP entry with a security protocol, a caller-authentication flag, three
 * credential references and flags for checking ciphers, validity and the certificate chain. Each
 * override calls the base class first and then handles its own fields: the property rows add
 * Protocol and Authenticate after the base rows, and the reference methods append the credential
 * references after the base ones. Only the protocol and the authentication flag travel through
 * property rows. The credential references, ciphers and check flags are set only through setters
 * or copyState.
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

public class TCPData extends BaseTCPData {
    private static final String PROPERTY_PROTOCOL = "Protocol";
    private static final String PROPERTY_AUTH_USER = "Authenticate";

    /**
     * Starts as TCP, but setProtocol can store null; getProtocol and isSecureConnection both treat
     * null as plain TCP.
     */
    private SecurityProtocol protocol = SecurityProtocol.TCP;
    private boolean authenticateUser = false;
    private NamedReference<Credential> userCredential;
    private NamedReference<Credential> trustedServer;
    private NamedReference<Credential> trustedSigner;
    private boolean checkCiphers;
    private String ciphers;
    private boolean checkValidity;
    private boolean checkCertChain;

    public TCPData(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    @Override
    public void copyState(EnvironmentEntry target) throws EpiBaseException {
        super.copyState(target);
        // Throws ClassCastException unless target is a TCPData. The credential references are
        // assigned, not rebuilt, so both entries then hold the same NamedReference objects.
        TCPData targetEntry = (TCPData) target;

        targetEntry.protocol = this.protocol;
        targetEntry.authenticateUser = this.authenticateUser;
        targetEntry.userCredential = this.userCredential;
        targetEntry.trustedServer = this.trustedServer;
        targetEntry.checkCiphers = this.checkCiphers;
        targetEntry.ciphers = this.ciphers;
        targetEntry.checkValidity = this.checkValidity;
        targetEntry.checkCertChain = this.checkCertChain;
        targetEntry.trustedSigner = this.trustedSigner;
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        // The base references come first. Each credential reference that is set is then resolved
        // through AliasResolver against the scenario into the same list, and unset ones are
        // skipped.
        super.getReferenceElements(scenario, referenceList);
        if (userCredential != null) {
            AliasResolver.resolveAlias(scenario, Credential.class, userCredential, referenceList );
        }
        if (trustedServer != null) {
            AliasResolver.resolveAlias(scenario, Credential.class,  trustedServer, referenceList);
        }
        if (trustedSigner != null) {
            AliasResolver.resolveAlias(scenario, Credential.class,  trustedSigner, referenceList);
        }
    }

    @Override
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
        // Unlike getReferenceElements, this appends the named references themselves without
        // resolving them.
        super.getNamedReferences(scenario, referenceList);
        if (userCredential != null) {
            referenceList.add(userCredential);
        }
        if (trustedServer != null) {
            referenceList.add(trustedServer);
        }
        if (trustedSigner != null) {
            referenceList.add(trustedSigner);
        }
    }

    @Override
    public String getAddressInfo() {
        // Puts the protocol's string form and a colon in front of the base class's address info.
        return protocol + ":" + super.getAddressInfo();
    }

    @Override
    public boolean isSecureConnection() {
        if (protocol == null) {
            return false;
        }
        // Null and TCP both count as not secure, and every other SecurityProtocol constant counts
        // as secure.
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

    @Override
    public void intAddProperties(List<LandscapeEntryValue> props) throws EpiBaseException {
        super.intAddProperties(props);
        // The value is the constant's name, and the options list every SecurityProtocol value, so
        // intSetProperties can read the value back with valueOf.
        props.add(new LandscapeEntryValue(PROPERTY_PROTOCOL, getProtocol().name(), "Protocol", 2, EnvironmentHelper.buildOptions(SecurityProtocol.values()),  false));
        props.add(new LandscapeEntryValue(PROPERTY_AUTH_USER, isAuthenticateUser() ? "yes" : "no", "authenticate user", 2, EnvironmentHelper.buildOptions(false, new String[]{"yes", "no"}),  false));
    }

    @Override
    public void intSetProperties(List<LandscapeEntryValue> properties, int mode) throws EpiBaseException {
        super.intSetProperties(properties, mode);

        for (LandscapeEntryValue entry : properties) {
            String propertyName = entry.getName();
            if (propertyName.equals(PROPERTY_PROTOCOL)) {
                // valueOf throws IllegalArgumentException for a value that is not a constant name
                // and NullPointerException for null.
                protocol = SecurityProtocol.valueOf(entry.getValue());
            } else if(propertyName.equals(PROPERTY_AUTH_USER)) {
                // Only the exact string yes turns authentication on; no, null or any other value
                // turns it off.
                authenticateUser = "yes".equals(entry.getValue());
            }
        }
    }

    public boolean isAuthenticateUser() {
        return authenticateUser;
    }

    public void setAuthenticateUser(boolean authenticateUser) {
        this.authenticateUser = authenticateUser;
    }

    public NamedReference<Credential> getUserCredential() {
        return userCredential;
    }

    public void setUserCredentials(NamedReference<Credential> userCredential) {
        this.userCredential = userCredential;
    }

    public NamedReference<Credential> getTrustedServer() {
        return trustedServer;
    }

    public void setTrustedServer(NamedReference<Credential> trustedServer) {
        this.trustedServer = trustedServer;
    }

    public NamedReference<Credential> getTrustedSigner() {
        return trustedSigner;
    }

    public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
        this.trustedSigner = trustedSigner;
    }

    public boolean isCheckCiphers() {
        return checkCiphers;
    }

    public void setCheckCiphers(boolean checkCiphers) {
        this.checkCiphers = checkCiphers;
    }

    public String getCiphers() {
        return ciphers;
    }

    public void setCiphers(String ciphers) {
        this.ciphers = ciphers;
    }

    public boolean isCheckValidity() {
        return checkValidity;
    }

    public void setCheckValidity(boolean checkValidity) {
        this.checkValidity = checkValidity;
    }

    public boolean isCheckCertChain() {
        return checkCertChain;
    }

    public void setCheckCertChain(boolean checkCertChain) {
        this.checkCertChain = checkCertChain;
    }
}
