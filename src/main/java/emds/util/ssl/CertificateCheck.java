/*
 * Contract for one pluggable test on a peer's certificate chain: check rejects by throwing, and
 * getName identifies the test.
 */
package emds.util.ssl;

import java.security.cert.X509Certificate;
import java.util.List;

public interface CertificateCheck {
	public void check(List<X509Certificate> certChain, String authType) throws CertificateCheckException;
	public String getName();
}
