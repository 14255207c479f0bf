package emds.epi.decl.server.security;

import emds.epi.decl.server.baseservices.Service;
import emds.util.ssl.CertificateCheckException;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * This is an optional service that is using the registered 
 * {@link SecurityProvider} which is supporting certificates.
 * It enables to retrieve the accepted (trusted) authorities
 * from the trust store.
 */
public interface TrustStoreService extends Service {

	/**
	 * Name of the service.
	 */
	public final static String NAME = "TrustStoreService";
	
	/**
	 * Examine the given certificate chain. An exception is thrown
	 * if the certificate is not formal correct or is not in the truststore.
	 * 
	 * @param certs List of certificates to check.
	 * @throws CertificateCheckException If the certificate(s) are not valid.
	 */
	public void checkIsInTruststore(List<X509Certificate> certs)
		throws CertificateCheckException;
	
	/**
	 * Retrieves all accepted issuers from the truststore.
	 */
	public X509Certificate[] getAcceptedIssuersFromTrustStore();
}
