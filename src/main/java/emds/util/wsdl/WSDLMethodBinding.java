package emds.util.wsdl;

/**
 * The binding of one operation in a WSDL binding: the operation name and the protocol specific data
 * (e.g. a {@link SOAPMethodBinding}).
 */
public class WSDLMethodBinding
{
    private final String operationName;
    private MethodBindingSpecific protocollData;

    /**
     * @param operationName the name of the bound operation
     */
    public WSDLMethodBinding(String operationName)
    {
        this.operationName = operationName;
    }

    /**
     * @param operationName the name of the bound operation
     * @param protocollData the protocol specific binding data
     */
    public WSDLMethodBinding(String operationName, MethodBindingSpecific protocollData)
    {
        this.operationName = operationName;
        this.protocollData = protocollData;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public MethodBindingSpecific getProtocollData()
    {
        return protocollData;
    }

    public void setProtocollData(MethodBindingSpecific protocollData)
    {
        this.protocollData = protocollData;
    }
}
