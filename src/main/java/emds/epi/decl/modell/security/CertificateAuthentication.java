/*
 * Authentication method that holds an X.509 client certificate and is typed as Client-Certificate.
 */
package emds.epi.decl.modell.security;

import java.security.cert.X509Certificate;

public class CertificateAuthentication extends Authentication {

	private X509Certificate certificate;

	public CertificateAuthentication() {
		// The type name comes from the shared constant, so Credential.getAuthentication finds this
		// method under that name.
		super(AuthenticationType.CLIENT_CERTIFICATE.getName());
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
}
