package emds.epi.decl.common;

/**
 * Utility clas providing methods and constants to extract
 * QOS data out of objects, which can bring QOS infos like
 * MessageSizeQOS or TransactionQOS
 * 
 *
 */
public class QOSHelper 
{
    /**
     * Generic strategy for message size is requested, this is the default
     */
    public static final int MSG_SIZE_DEFAULT = 0;
    
    /**
     * Only small messages are expected
     */
    public static final int MSG_SIZE_NORMAL = 1;
    
    /**
     * Mass data is handled, that may require setup additional 
     * parameters.
     */
    public static final int MSG_SIZE_MASSDATA = 2;

    /**
     * Creates a boolean flag that indicates whether or not a 'mass data' is
     * required
     * 
     * @param mode
     * @param processWantMassData
     * @return
     */
    public static boolean wantMassData(int mode, boolean processWantMassData)
    {
        // DEFAULT defers to the process flag and NORMAL forces false. MASSDATA, and any other
        // unrecognised value, gives true.
        if (mode == MSG_SIZE_DEFAULT)
            return processWantMassData;
        else if (mode == MSG_SIZE_NORMAL)
            return false;
        else
            return true;
    }
}
