package emds.util.wsdl;

/**
 * SOAP-specific binding settings; an unset SOAP version reads as "Soap 1.1".
 */
public class SOAPBinding extends BindingSpecific
{
	private String transport;
	private String defaultStyle;
	private String soapVersion;
	private boolean omitXMLHeader;
	private boolean enableMTOM;
	/**
	 * @return the transport
	 */
	public String getTransport()
	{

		return transport;
	}
	/**
	 * @param transport the transport to set
	 */
	public void setTransport(String transport)
	{
		this.transport = transport;
	}
	/**
	 * @return the defaultStyle
	 */
	public String getDefaultStyle()
	{
		return defaultStyle;
	}
	/**
	 * @param defaultStyle the defaultStyle to set
	 */
	public void setDefaultStyle(String defaultStyle)
	{
		// Null or empty is stored as "document", so the getter returns null only before the setter
		// is first called.
		if (defaultStyle == null || defaultStyle.length()==0) defaultStyle = "document";
		this.defaultStyle = defaultStyle;
	}
	/**
	 * @return the soapVersion
	 */
	public String getSoapVersion()
	{
		// Only the getter applies the default; the field itself stays null.
		if (soapVersion == null) return "Soap 1.1";
		return soapVersion;
	}
	/**
	 * @param soapVersion the soapVersion to set
	 */
	public void setSoapVersion(String soapVersion)
	{
		this.soapVersion = soapVersion;
	}
	

	
	public String getNamespaceVersion() 
	{
		// Any value other than exactly "Soap 1.2", including null or other casing, maps to the
		// SOAP 1.1 namespace.
		if (soapVersion == null)		return "http://schemas.xmlsoap.org/wsdl/soap/";
		if (soapVersion.equals("Soap 1.1"))			return  "http://schemas.xmlsoap.org/wsdl/soap/";
		if (soapVersion.equals("Soap 1.2"))	        return "http://schemas.xmlsoap.org/wsdl/soap12/";
		return "http://schemas.xmlsoap.org/wsdl/soap/";
	}
	public String getPrefixVersion() 
	{
		// Same rule as getNamespaceVersion: only an exact "Soap 1.2" gives "soap12".
		if (soapVersion == null)		return "soap11";
		if (soapVersion.equals("Soap 1.1"))			return  "soap11";
		if (soapVersion.equals("Soap 1.2"))	        return "soap12";
		return "soap11";
	}
	/**
	 * @return the omitXMLHeader
	 */
	public boolean isOmitXMLHeader()
	{
		return omitXMLHeader;
	}
	/**
	 * @param omitXMLHeader the omitXMLHeader to set
	 */
	public void setOmitXMLHeader(boolean omitXMLHeader)
	{
		this.omitXMLHeader = omitXMLHeader;
	}
	/**
	 * @return the enableMTOM
	 */
	public boolean isEnableMTOM()
	{
		return enableMTOM;
	}
	/**
	 * @param enableMTOM the enableMTOM to set
	 */
	public void setEnableMTOM(boolean enableMTOM)
	{
		this.enableMTOM = enableMTOM;
	}

	
}
