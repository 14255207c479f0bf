/*
 * Verifies that each certificate in a chain, leaf first, is signed by the key of the certificate
 * after it. A failure at any link is logged and raised as CertificateCheckException, carrying the
 * signature error.
 */
package emds.util.ssl;

import emds.util.LocalizedStringRepository;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificateChainCheck implements CertificateCheck {
	
	private static Logger logger = Logger.getLogger("emds.runtime.security");
	
	@Override
	public void check(List<X509Certificate> certChain, String authType) throws CertificateCheckException {
		logger.info("CertificateChainCheck.check()");
		int size = certChain.size();
		if(size==1){
			logger.info("CertificateChainCheck: only 1 certificate but no chain provided, doing nothing.");
		}
		// Index i is paired with i+1, so a chain of 3 makes two verifications: 0 by the key of 1,
		// then 1 by the key of 2. The last certificate's own signature is not checked here, and an
		// empty or single-certificate list passes without any verification.
		for(int i=0; i<size-1; i++){
			PublicKey parentPublicKey = certChain.get(i+1).getPublicKey();
			X509Certificate certificate = certChain.get(i);
			try {
				certificate.verify(parentPublicKey);
				logger.info("CertificateChainCheck: verified cert '"+certificate.getSubjectX500Principal().getName()+"' -> ok");
			} catch (Exception e) {
				String msg = LocalizedStringRepository.get(
						"exception.error_verifying_certificate_no._{0}_({1})_of_issuer_{2}.", 
						certificate.getSerialNumber(), 
						certificate.getSubjectX500Principal().getName(), 
						certificate.getIssuerX500Principal().getName());
				logger.log(Level.SEVERE, "CertificateChainCheck: "+msg);
				throw new CertificateCheckException(msg, e);
			}
		}
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
