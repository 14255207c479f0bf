/*
 * Accepts a chain only if the authenticator registered for client certificates is an
 * X509AuthenticationHandler and that handler finds an identifier for the leaf certificate within
 * the scenario given at construction. Every rejection surfaces as CertificateCheckException, and
 * only the first certificate of the chain is used.
 */
package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.AuthenticatorHandler;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.security.X509AuthenticationHandler;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

/**
 * Checks if the given client certificate is trusted. 
 * The check ensures, that there is a user configured with a valid security credential of type X509.
 */
public class CheckUserIsConfiguredInScenario implements CertificateCheck {
	private static Logger logger = Logger.getLogger("emds.runtime.security");
	private String owningScenario;

	public CheckUserIsConfiguredInScenario(String owningScenario) {
		this.owningScenario=owningScenario;
	}

	@Override
	public void check(List<X509Certificate> certChain, String authType) throws CertificateCheckException {
		String certificateInfo = certChain.get(0).getSubjectDN().toString();
		try {
			logger.info("Checking if client certificate is trusted: " + certificateInfo);
			SecurityService securityService = (SecurityService)ServiceRegistry.
					getServiceInstance("SecurityService", SecurityService.class);
			
			AuthenticatorHandler handler = securityService.getAuthenticator(AuthenticationType.CLIENT_CERTIFICATE.getName());
			if(!(handler instanceof X509AuthenticationHandler)){
				throw new CertificateCheckException("Authentication failed");
			}
						
			// A null identifier means no credential matches this certificate in owningScenario;
			// the warning is logged before rejecting.
			if(handler.findIdentifierByCredential(owningScenario, certChain.get(0))==null){
				logger.warning(String.format("No security credential defined for certificate %s", certificateInfo));
				throw new CertificateCheckException("Authentication failed: " + certificateInfo);
			}
		}
		catch (EpiBaseException e) {
			// CertificateCheckException is itself an EpiBaseException, so both rejections thrown
			// above land here too and are replaced. Plain "Authentication failed" becomes
			// "Authentication failed: " plus the subject, and no cause is attached.
			throw new CertificateCheckException("Authentication failed: " + certificateInfo);
		}
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
