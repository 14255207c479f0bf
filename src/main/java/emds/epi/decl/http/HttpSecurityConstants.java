/*
 * Integer codes for authentication methods, numbered 0 to 3 from none to certificate.
 */
package emds.epi.decl.http;

public class HttpSecurityConstants {

	public static final int		AUTH_METHOD_NONE		= 0;
	public static final int		AUTH_METHOD_BASIC		= 1;
	public static final int		AUTH_METHOD_DIGEST		= 2;
	public static final int		AUTH_METHOD_CERTIFICATE	= 3;
	
}
