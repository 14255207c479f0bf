/*
 * Settings for registering a plain HttpServlet through ServletEngine.registerServlet: names, base
 * path, filters and path specs, transport flags, authentication method, certificate checks and
 * roles.
 */
package emds.epi.decl.http;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.modell.wadl.MethodSet;

import java.util.List;
import java.util.Set;

public interface ServletConfiguration {
	
	/**
	 * Allowed methods are looked up per path, so different paths can permit different methods.
	 */
	MethodSet getAllowedMethods(String path);
	
	String getUniqueServletName();
	
	String getDisplayName();
	
	Reference<? extends ScenarioElement> getReference();
	
	String getBasePath();
	
	List<String> getFilters();
	
	List<String> getPathSpecs();
	
	/**
	 * The secure-socket and plain-HTTP flags are separate booleans, so both can be set at once.
	 */
	boolean isUseSecureSocket();
	
	boolean isUsePlainHTTP();

	int getAuthMethod();

	NamedReference<Credential> getTrustedSigner();

	boolean checkSignersAgainstTrustStore();

	boolean checkCertificateChain();

	boolean checkCertificateValidity();

	Set<NamedReference<Role>> getRoles();

	boolean isAllowAnonymousAccess();
	
}
