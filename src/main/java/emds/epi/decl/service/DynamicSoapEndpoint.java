package emds.epi.decl.service;

import java.net.URL;

/**
 * A dynamic endpoint for SOAP services where the URL is stored for later use.
 */
public class DynamicSoapEndpoint extends DynamicEndpoint {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only in the constructor; there is no setter.
	 */
	private URL url;

	public DynamicSoapEndpoint(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}
}
