/*
 * Delegates the chain check to the TrustStoreService, looked up from ServiceRegistry on each call.
 * Whether the chain passes is decided entirely by that service's checkIsInTruststore, and authType
 * is not used.
 */
package emds.util.ssl;

import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.TrustStoreService;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Logger;

public class CheckIssuerByTrustStore implements CertificateCheck {
	private static Logger logger = Logger.getLogger("emds.runtime.security");
	
	@Override
	public void check(List<X509Certificate> certChain, String authType) throws CertificateCheckException {
		logger.info("CheckIssuerByTrustStore.check()");
		TrustStoreService trustStoreService = (TrustStoreService)ServiceRegistry.getServiceInstance("TrustStoreService", TrustStoreService.class);
		trustStoreService.checkIsInTruststore(certChain);
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
