package emds.webservice.factory;

/**
 * Type definition of any webservice proxy specific exceptions.
 *
 */
public class WSException extends Exception {
	/**
	 * Checked exception that the proxy and the analyzer raise when a method cannot be mapped or a
	 * call yields no usable response. The serial version stays fixed at 1.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public WSException() {
	}

	/**
	 * Create exception.
	 * 
	 * @param message human readable reason why the exception has been raised.
	 * @param cause cause for the error.
	 */
	public WSException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Create exception.
	 * 
	 * @param message human readable reason why the exception has been raised.
	 */
	public WSException(String message) {
		super(message);
	}

	/**
	 * Create exception.
	 * @param cause cause for the error.
	 */
	public WSException(Throwable cause) {
		super(cause);
	}

}
