/*
 * Holds the configuration of an HTTP-served endpoint that accepts only SOAP bindings: role
 * references, an integer authentication method, an optional trusted signer credential, and a set
 * of security and base-path settings, all stored through plain accessors. Its getNamedReferences
 * override adds the roles and the trusted signer to a caller-supplied list, so code that gathers
 * named references from this endpoint sees the credential and role objects it depends on.
 */
package emds.epi.decl.service;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.util.wsdl.BindingType;

import java.util.List;
import java.util.Set;

public class HttpEndpointImpl extends EndpointImpl {
	/**
	 * Single-element array handed to the base constructor; every instance shares this same array,
	 * so changing its contents would change the supported types of all HTTP endpoints.
	 */
	static final BindingType[] SUPPORTED_TYPES = new BindingType[] {BindingType.SoapBinding};
	/**
	 * the set of role references 
	 */
	private Set<NamedReference<Role>> roles;
	
	private int authMethod;
	
	private NamedReference<Credential> trustedSigner;
	
	private boolean wantSecurePort;
	private boolean overwriteBasePath;
	/**
	 * Stored alongside overwriteBasePath; the two are set independently and nothing here ties one
	 * to the other.
	 */
	private String userBasePath;
	private boolean checkSignersAgainstTrustStore;
	private boolean allowAnonymousAccess;
	private boolean checkCertificateChain;
	private boolean checkCertificateValidity;
	
	public HttpEndpointImpl() {
		super(SUPPORTED_TYPES);
	}
	
	public Set<NamedReference<Role>> getRoles() {
		return roles;
	}

	public void setRoles(Set<NamedReference<Role>> roles) {
		this.roles = roles;
	}

	public int getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(int authMethod) {
		this.authMethod = authMethod;
	}

	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner;
	}

	public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	@Override
	public void getNamedReferences(ProcessScenarioReader scenario,
			List<NamedReference<?>> referenceList) {
		// A null set means no roles are configured; otherwise every role is appended as it is,
		// with no deduplication against entries already in the list.
		if (null != roles) {
			referenceList.addAll(roles);			
		}
		// The trusted signer is added after the roles, so the appended entries are ordered roles
		// first, then signer.
		if (null != trustedSigner) {
			referenceList.add(trustedSigner);
		}
	}

	public boolean isWantSecurePort() {
		return wantSecurePort;
	}

	public void setWantSecurePort(boolean wantSecurePort) {
		this.wantSecurePort = wantSecurePort;
	}
	
	public void setOverwriteBasePath(boolean overwriteBasePath) {
		this.overwriteBasePath = overwriteBasePath;
	}

	public boolean isOverwriteBasePath() {
		return overwriteBasePath;
	}

	public void setUserBasePath(String userBasePath) {
		this.userBasePath = userBasePath;
	}

	public String getUserBasePath() {
		return userBasePath;
	}

	public boolean isCheckSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	public void setCheckSignersAgainstTrustStore(
			boolean checkSignersAgainstTrustStore) {
		this.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}

	public boolean isAllowAnonymousAccess() {
		return allowAnonymousAccess;
	}

	public void setAllowAnonymousAccess(boolean allowAnonymousAccess) {
		this.allowAnonymousAccess = allowAnonymousAccess;
	}

	public boolean isCheckCertificateChain() {
		return checkCertificateChain;
	}

	public void setCheckCertificateChain(boolean checkCertificateChain) {
		this.checkCertificateChain = checkCertificateChain;
	}

	public boolean isCheckCertificateValidity() {
		return checkCertificateValidity;
	}

	public void setCheckCertificateValidity(boolean checkCertificateValidity) {
		this.checkCertificateValidity = checkCertificateValidity;
	}
}
