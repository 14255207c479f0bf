/*
 * Carries the service address for a WSDL SOAP port, which may contain a "<port>" placeholder.
 */
package emds.util.wsdl;

public class SOAPPortData extends ProtocollPortData {

	private String serviceURL;
	
	public SOAPPortData(String serviceURL) {
		this.serviceURL = serviceURL;
	}
	
	public SOAPPortData() {
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
}
