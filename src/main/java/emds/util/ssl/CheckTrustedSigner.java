/*
 * Verifies that the leaf certificate of a chain was signed by a configured trusted signer. The
 * signer's credential is fetched from SecurityService as CLIENT_CERTIFICATE authentication data,
 * and the public key of its certificate verifies the leaf. Only the first certificate is examined;
 * the rest of the chain and authType are ignored.
 */
package emds.util.ssl;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Authentication;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.CertificateAuthentication;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.util.LocalizedStringRepository;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckTrustedSigner implements CertificateCheck {
	private static Logger logger = Logger.getLogger("emds.runtime.security");
	private NamedReference<Credential> trustedSigner;

	public CheckTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner=trustedSigner;
	}

	@Override
	public void check(List<X509Certificate> certChain, String authType) throws CertificateCheckException {
		logger.info("CheckTrustedSigner.check()");
		SecurityService security = (SecurityService) ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
		// Read before the try so the error messages below can name it; an empty chain therefore
		// fails with the list's IndexOutOfBoundsException rather than a CertificateCheckException.
		X509Certificate certificate = certChain.get(0);
		Authentication auth;
		try {
			auth = security.getAuthenticationData(AuthenticationType.CLIENT_CERTIFICATE, trustedSigner);
			// A successful verify is the only early return. When the credential is not a
			// CertificateAuthentication, null included, control falls through to the "couldn't get
			// trusted signer" exception after the try.
			if(auth instanceof CertificateAuthentication){
				CertificateAuthentication certAuto = (CertificateAuthentication) auth;
				certificate.verify(certAuto.getCertificate().getPublicKey());
				return;
			}
		}
		catch (Exception e) {
			// Any failure, from the lookup or from verify, is wrapped with the leaf's serial
			// number, subject and issuer.
			String msg = LocalizedStringRepository.get(
					"exception.error_verifying_signer_of_certificate_no._{0}_({1})_of_issuer_{2}.", 
					certificate.getSerialNumber(), 
					certificate.getSubjectX500Principal().getName(), 
					certificate.getIssuerX500Principal().getName());
			logger.log(Level.SEVERE, "CheckTrustedSigner: "+msg);
			throw new CertificateCheckException(msg, e);
		}
		String msg = LocalizedStringRepository.get(
				"exception.error_verifying_signer_of_certificate_no._{0}_({1})_of_issuer_{2}._couldn't_get_trusted_signer", 
				certificate.getSerialNumber(), 
				certificate.getSubjectX500Principal().getName(), 
				certificate.getIssuerX500Principal().getName());
		throw new CertificateCheckException(msg);
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}
}
