package emds.util.wsdl;

/**
 * The <code>soap:body</code> of the input, output or fault of a SOAP operation binding.
 */
public class SOAPBody
{
    private String encodingStyle;
    private String namespaceURI;
    private String parts;
    private String use;

    public SOAPBody()
    {
    }

    public String getEncodingStyle()
    {
        return encodingStyle;
    }

    public void setEncodingStyle(String encodingStyle)
    {
        this.encodingStyle = encodingStyle;
    }

    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI)
    {
        this.namespaceURI = namespaceURI;
    }

    /**
     * @return the names of the message parts in the body, separated by blanks; empty or <code>null</code> for all
     */
    public String getParts()
    {
        return parts;
    }

    public void setParts(String parts)
    {
        this.parts = parts;
    }

    /**
     * @return "literal" or "encoded"
     */
    public String getUse()
    {
        return use;
    }

    public void setUse(String use)
    {
        this.use = use;
    }
}
