/*
 * Configures a REST service for deployment as a servlet. On top of the resource tree and
 * serializer settings it inherits, it turns resource paths into servlet path specs and per-path
 * sets of allowed methods. It also holds transport and security settings: plain HTTP, secure
 * socket, authentication method, roles, trusted signer and certificate checks. Its reference
 * reporting extends the parent's: roles and the trusted signer are resolved into the reference
 * list, and their named references are listed separately so a scenario identifier change in
 * ScenarioElementImpl rewrites them too.
 */
package emds.epi.decl.modell;

import emds.epi.decl.http.ServletConfiguration;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.wadl.AbstractMethod;
import emds.epi.decl.modell.wadl.MethodSet;
import emds.epi.decl.modell.wadl.Resource;
import emds.epi.impl.modell.AliasResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RestServiceConfig extends RestServiceDeclaration implements ServletConfiguration {

	public static final String TYPE_NAME = "RestService";
	public static final String ROLE_SERVICE_IMPL_REST = "RESTServiceProvider";

	/**
	 * Stored inverted: the default false means plain HTTP is allowed until setUsePlainHTTP(false)
	 * is called.
	 */
	private boolean forbidPlainHTTP;
	private boolean useSecureSocket;

	private int authMethod = 0;

	private Set<NamedReference<Role>> roles;

	private NamedReference<Credential> trustedSigner;
	private boolean checkSignersAgainstTrustStore;
	private boolean allowAnonymousAccess;
	private boolean checkCertifacteChain;
	private boolean checkCertificateValidity;

	public RestServiceConfig(String processSenarioID, long ID) {
		super(processSenarioID, ID);
	}

	/**
	 * Builds '/' + scenario ID + '/' + local ID; for example, scenario 'ps1' and ID 7 give
	 * '/ps1/7'.
	 */
	public String getDefaultBasePath() {
		StringBuilder builder = new StringBuilder(40);

		builder.append('/');
		builder.append(processSenarioID);
		builder.append('/');
		builder.append(ID);

		return builder.toString();
	}

	@Override
	public Reference<RestServiceConfig> getReference() {
		return new Reference<RestServiceConfig>(this);
	}

	@Override
	public String getType() {
		return TYPE_NAME;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);

		// Aliases of the role and signer references are resolved against the scenario after the
		// parent has added its resource and serializer references.
		AliasResolver.resolveAliases(scenario, Role.class, roles, referenceList);

		if (trustedSigner != null) {
			AliasResolver.resolveAlias(scenario, Credential.class, trustedSigner, referenceList);
		}
	}

	/**
	 * Adds the role set's elements and the trusted signer themselves, skipping whichever is null,
	 * so ScenarioElementImpl.changeReferences can change their scenario identifier.
	 */
	@Override
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {

		if (roles != null) {
			referenceList.addAll(roles);
		}

		if (trustedSigner != null) {
			referenceList.add(trustedSigner);
		}
	}

	/**
	 * Collects the method names of every resource whose path, cut at its first template brace, is
	 * a prefix of contextPath; for example, resource 'orders/{id}' becomes '/orders/' and matches
	 * '/orders/42'. The match is a plain string prefix, so several resources can contribute names
	 * to the same MethodSet.
	 */
	@Override
	public MethodSet getAllowedMethods(String contextPath) {
		MethodSet names = new MethodSet();

		for (Resource resource : resources.getResources()) {
			String path = resource.getPath();

			path = getInitialPath(path);

			if (contextPath.startsWith(path)) {
				for (AbstractMethod method : resource.getMethods()) {
					names.add(method.getName());
				}
			}
		}

		return names;
	}

	/**
	 * Drops everything from the first '{' on and ensures a leading slash: 'orders/{id}' gives
	 * '/orders/', and 'items' gives '/items'.
	 */
	private String getInitialPath(String contextPath) {
		int idx = contextPath.indexOf('{');

		if (idx >= 0) {
			contextPath = contextPath.substring(0, idx);
		}

		if (!contextPath.startsWith("/")) {
			contextPath = '/' + contextPath;
		}

		return contextPath;
	}

	/**
	 * Derived from the base path; the default base gives 'RESTServlet:/resources', so two
	 * configurations with the same base get the same name.
	 */
	@Override
	public String getUniqueServletName() {
		return "RESTServlet:" + resources.getBase();
	}

	@Override
	public String getDisplayName() {
		return super.getName();
	}

	private String getPathSpec(String contextPath) {
		int idx = contextPath.indexOf('{');

		if (idx >= 0) {
			contextPath = contextPath.substring(0, idx);
			contextPath += '*';
		}

		if (!contextPath.startsWith("/")) {
			contextPath = '/' + contextPath;
		}

		return contextPath;
	}

	@Override
	public List<String> getPathSpecs() {
		ArrayList<String> specs = new ArrayList<>();

		for (Resource resource : resources.getResources()) {
			String path = resource.getPath();

			path = getPathSpec(path);

			boolean found = false;
			for (Iterator<String> it = specs.iterator(); !found && it.hasNext();) {
				String next = it.next();

				if (next.equals(path)) {
					found = true;
				}
			}

			if (!found) {
				specs.add(path);
			}
		}

		return specs;
	}

	@Override
	public boolean isUsePlainHTTP() {
		return !forbidPlainHTTP;
	}

	public void setUsePlainHTTP(boolean useIt) {
		this.forbidPlainHTTP = !useIt;
	}

	@Override
	public boolean isUseSecureSocket() {
		return useSecureSocket;
	}

	public void setUseSecureSocket(boolean useIt) {
		this.useSecureSocket = useIt;
	}

	public void setAuthMethod(int authMethod) {
		this.authMethod = authMethod;
	}

	@Override
	public int getAuthMethod() {
		return authMethod;
	}

	@Override
	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner;
	}

	public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	@Override
	public Set<NamedReference<Role>> getRoles() {
		return roles;
	}

	public void setRoles(Set<NamedReference<Role>> roles) {
		this.roles = roles;
	}

	/**
	 * No servlet filters are configured, and the returned list is immutable.
	 */
	@Override
	public List<String> getFilters() {
		return Collections.emptyList();
	}

	public boolean isCheckSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	public void setCheckSignersAgainstTrustStore(boolean checkSignersAgainstTrustStore) {
		this.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}

	/**
	 * Reads the same field as isCheckSignersAgainstTrustStore.
	 */
	@Override
	public boolean checkSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	public void setAllowAnonymousAccess(boolean allowAnonymousAccess) {
		this.allowAnonymousAccess = allowAnonymousAccess;
	}

	@Override
	public boolean isAllowAnonymousAccess() {
		return allowAnonymousAccess;
	}

	public void setCheckCertificateValidity(boolean checkCertificateValidity) {
		this.checkCertificateValidity = checkCertificateValidity;
	}

	@Override
	public boolean checkCertificateValidity() {
		return checkCertificateValidity;
	}

	public void setCheckCertifícateChain(boolean checkCertifacteChain) {
		this.checkCertifacteChain = checkCertifacteChain;
	}

	@Override
	public boolean checkCertificateChain() {
		return checkCertifacteChain;
	}
}
