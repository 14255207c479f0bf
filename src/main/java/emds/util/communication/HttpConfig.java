/*
 * Mutable bean of HTTP connection settings: credential references, authentication mode, timeouts
 * and certificate check flags. initWithDefaults fills in only the authentication mode and both
 * timeouts. Every other field keeps its Java default, null or false, until its setter runs.
 */
package emds.util.communication;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.util.Duration;
import emds.util.TimeUnit;

/**
 * Parameters for the HttpCommunication.
 *
 *
 */
public class HttpConfig {

	/**
	 * Not set by initWithDefaults, so this and the two references below stay null until assigned.
	 */
	private NamedReference<Credential> userCredentials;
	private NamedReference<Credential> trustedServer;
	private NamedReference<Credential> trustedSigner;
	
	/**
	 * Defaults to false like the other flags; nothing here ties it to authMode.
	 */
	private boolean usePreemptiveAuthorization;
	private HttpAuthMode authMode;
	private Duration connectTimeout;
	private Duration readTimeout;
	
	/**
	 * All check flags start false, so every check is off unless a setter enables it.
	 */
	private boolean checkCiphers;
	/**
	 * Kept as a plain string, separate from checkCiphers; nothing here parses it.
	 */
	private String ciphers;
	private boolean checkValidity;
	private boolean checkCertChain;
	private boolean checkTrustedSigner;
	private boolean checkSignersAgainstTrustStore;
	
	/**
	 * Overwrites any authMode or timeouts set earlier, so call it before the individual setters,
	 * not after.
	 */
	public void initWithDefaults() {
		setAuthMode(HttpAuthMode.AUTH_NONE);
		// Example: calling this yields AUTH_NONE, a 15-second connect timeout and a 30-second read
		// timeout.
		setConnectTimeout(new Duration(15,TimeUnit.SECOND));		
		setReadTimeout(new Duration(30,TimeUnit.SECOND));
	}
	
	public NamedReference<Credential> getUserCredentials() {
		return userCredentials;
	}

	public void setUserCredentials(NamedReference<Credential> userCredentials) {
		this.userCredentials = userCredentials;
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

	public boolean isUsePreemptiveAuthorization() {
		return usePreemptiveAuthorization;
	}

	public void setUsePreemptiveAuthorization(boolean usePreemptiveAuthorization) {
		this.usePreemptiveAuthorization = usePreemptiveAuthorization;
	}

	/**
	 * Null if neither initWithDefaults nor setAuthMode has run.
	 */
	public HttpAuthMode getAuthMode() {
		return authMode;
	}

	public void setAuthMode(HttpAuthMode authMode) {
		this.authMode = authMode;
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

	public boolean isCheckTrustedSigner() {
		return checkTrustedSigner;
	}

	public void setCheckTrustedSigner(boolean checkTrustedSigner) {
		this.checkTrustedSigner = checkTrustedSigner;
	}

	/**
	 * Null if neither initWithDefaults nor setConnectTimeout has run; the same holds for the read
	 * timeout.
	 */
	public Duration getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(Duration connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public Duration getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Duration readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isCheckSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	public void setCheckSignersAgainstTrustStore(boolean checkSignersAgainstTrustStore) {
		this.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}

}
