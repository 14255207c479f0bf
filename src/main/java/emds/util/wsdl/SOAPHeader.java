package emds.util.wsdl;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * A <code>soap:header</code> of the input or output of a SOAP operation binding: the message part carried
 * in the SOAP header.
 */
public class SOAPHeader
{
    private String encodingStyle;
    private QName message;
    private String namespaceURI;
    private String part;
    private String use;

    public SOAPHeader()
    {
    }

    /**
     * Adds the scenario elements this header refers to. A plain WSDL header refers to none;
     * subclasses bound to scenario types add theirs.
     *
     * @param scenario the scenario
     * @param referenceList the list the references are added to
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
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

    /**
     * @return the qualified name of the WSDL message holding the header part
     */
    public QName getMessage()
    {
        return message;
    }

    public void setMessage(QName message)
    {
        this.message = message;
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
     * @return the name of the message part carried in the header
     */
    public String getPart()
    {
        return part;
    }

    public void setPart(String part)
    {
        this.part = part;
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

    @Override
    public String toString()
    {
        return part;
    }
}
