/*
 * Exception raised by certificate checks; it extends EpiBaseException, so the trust manager's
 * EpiBaseException handlers catch it, and canRepeatAction reports true.
 */
package emds.util.ssl;

import emds.epi.decl.exceptions.EpiBaseException;

public class CertificateCheckException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	public CertificateCheckException(){
		super();
	}
	public CertificateCheckException(String message){
		super(message);
	}
	public CertificateCheckException(String message, Exception e) {
		super(message, e);
	}

	public boolean canRepeatAction(){
		return true;
	}
}
