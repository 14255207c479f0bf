/*
 * Enumerates the message exchange patterns an operation can follow and classifies each by
 * direction, request and response. PATTERN_NAMES is indexed by ordinal, so its entries must stay
 * in the same order and count as the constants.
 */
package emds.epi.decl.modell;

public enum ServiceExchangePattern
{
    NONE,
    REQUEST,
    REQUEST_RESPONSE,
    NOTIFY,
    SOLICIT_RESPONSE;
    
    
    public static final String[] PATTERN_NAMES = new String[] {
        "Not defined",
        "Request",
        "Request/Response",
        "Notify",
        "Solicit/Response"
    };
    
    /**
     * True only for NOTIFY and SOLICIT_RESPONSE; NONE yields false here and in both other
     * predicates.
     */
    public boolean isOutbound()
    {
        switch (this){
            case NOTIFY:
            case SOLICIT_RESPONSE:
                return true;
            default:
                break;
        }
        return false;
    }
    
    public boolean isRequest()
    {
        switch (this){
            case REQUEST:
            case REQUEST_RESPONSE:
                return true;
            default:
                break;
        }
        return false;
    }
    
    public boolean hasResponse()
    {
        switch (this){
            case REQUEST_RESPONSE:
            case SOLICIT_RESPONSE:
                return true;
            default:
                break;
        }
        return false;
    }
    
    /**
     * Looks up by position, so REQUEST_RESPONSE, ordinal 2, yields "Request/Response"; a constant
     * added without a matching name makes this index past the array.
     */
    public String getPatternName()
    {
        return PATTERN_NAMES[ordinal()];
    }
}
