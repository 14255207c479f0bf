package emds.util.communication;

/**
 * Constants for the HttpSender, HttpMessageListener ( and so on)
 *
 *
 */

public class HttpConstants {

    /**
     * Content Type for the HTTP Request
     */
    public static final String HTTP_REQUEST_HEADER_CONTENT_TYPE = "Content-Type";

    /**
     * The name of a request parameter, not a header.
     */
    public static final String HTTP_REQUEST_PARAM_ACTION = "action";

    /**
     * The header that SOAP 1.1 uses to carry the action URI.
     */
    public static final String HTTP_REQUEST_HEADER_SOAP_ACTION = "SOAPAction";
    
	/** 
	 * Key of the Request HTTP Field Cookie
	 * */
	public static final String HTTP_REQUEST_HEADER_COOKIE_FIELD = "Cookie";

	/**
	 * Key of the HTTP Response Header Field containing the cookie information
	 */
	public static final String HTTP_RESPONSE_HEADER_COOKIE_FIELD = "Set-Cookie";

	/**
	 * the list of cookies to send with the request
	 */
	public static final String KEY_COOKIES_LIST = "COOKIES_LIST";
	
    /**
     * the name of the parameter for the http header of a request
     */
    public static final String KEY_PARAMETER_HTTP_HEADER = "httpHeader";

}
