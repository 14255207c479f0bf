package emds.util.communication;

/**
 * Selects how the HTTP connection authenticates. initWithDefaults in HttpConfig picks AUTH_NONE.
 */
public enum HttpAuthMode {
	/**
	 * The connection is establish without authorization.
	 */
	AUTH_NONE,
	/**
	 * The connection is established with username and password 
	 */
	AUTH_PWD,
	/**
	 * The connection is establish with a certificate 
	 */
	AUTH_CERTIFICATE;
	
}
