/*
 * Contract for a handler of inbound HTTP requests. It supplies its paths, names, scenario, roles
 * and certificate-check settings, states which HTTP_OPERATION values it supports, and handles a
 * request in onProcess. ServletEngine.registerProcessor takes such a processor together with the
 * operations it serves.
 */
package emds.epi.decl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpInboundProcessor {
	/**
	 * Receives a ServletEngine instance.
	 */
	void onRegister(ServletEngine engine);

	String getBasePath();
	
	String getContextPath();

	int getAuthMethod();
	
	Set<NamedReference<Role>> getRoles();

	String getUniqueName();

	String getDisplayName();

	String getScenario();

	/**
	 * Gets the operation alongside the raw servlet request and response; failures surface as
	 * EpiBaseException.
	 */
	void onProcess(HTTP_OPERATION operation, HttpServletRequest request, HttpServletResponse response) throws EpiBaseException;

	boolean supportsOperation(HTTP_OPERATION operation);
	
	boolean allowNullPathInfo();

	/**
	 * Takes the request and response and returns a boolean answer.
	 */
	boolean executeWithoutSecurity(HttpServletRequest request, HttpServletResponse response);

	boolean isAllowSuperUser();

	Reference<Role> getSuperUserRole();

	NamedReference<Credential> getTrustedSigner();

	boolean overwriteCompleteBasePath();

	Reference<?> getScenarioReference();

	boolean grantAccessToAnonymousCertificate();

	boolean checkSignersAgainstTrustStore();

	boolean checkCertificateChain();

	boolean checkCertificateValidity();

}
