/*
 * Checks the validity period of every certificate in a chain against the current time. It stops at
 * the first certificate that is expired or not yet valid and raises CertificateCheckException
 * naming its subject and the boundary date it crossed.
 */
package emds.util.ssl;

import emds.util.LocalizedStringRepository;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class CertificateExpirationCheck implements CertificateCheck {

	private static Logger logger = Logger.getLogger("emds.runtime.security");
	private static SimpleDateFormat dateFormat=new SimpleDateFormat("HH:mm:ss.SSS");
	
	@Override
	public void check(List<X509Certificate> certChain, String authType)
			throws CertificateCheckException {
		logger.info("CertificateExpirationCheck.check()");
		// One instant is taken before the loop, so every certificate is judged against the same
		// moment; an empty chain passes.
		Date now = new Date();
		for(X509Certificate cert:certChain){
			try{
				cert.checkValidity(now);
				logger.info("CertificateExpirationCheck: checked cert '"+cert.getSubjectX500Principal().getName()+"' -> ok");
			}catch(CertificateExpiredException e){
				// The checked time in the message is a fresh Date formatted with the shared
				// HH:mm:ss.SSS pattern. It therefore shows only the time of day, not the date, and
				// can differ slightly from the instant given to checkValidity.
				String msg = LocalizedStringRepository.get(
						"exception.certificate_{0}_is_expired_since_{1},_checked_{2}.", 
						cert.getSubjectX500Principal().getName(), 
						cert.getNotAfter(), 
						dateFormat.format(new Date()));
				logger.severe("CertificateExpirationCheck: "+msg);
				throw new CertificateCheckException(msg, e);
			}catch(CertificateNotYetValidException e){
				String msg = LocalizedStringRepository.get(
						"exception.certificate_{0}_is_not_yet_valid,_becomes_valid_at_{1},_checked_{2}.", 
						cert.getSubjectX500Principal().getName(), 
						cert.getNotBefore(), 
						dateFormat.format(new Date()));
				logger.severe("CertificateExpirationCheck: "+msg);
				throw new CertificateCheckException(msg, e);
			}
		}
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

}
