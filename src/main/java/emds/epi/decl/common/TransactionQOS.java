package emds.epi.decl.common;

/**
 * A interface that can be implemented to take control of used transactions.
 * 
 * 
 */
public interface TransactionQOS 
{
    /**
     * Nested in the interface, so implicitly public and static. setTransactionMode picks one of
     * these two modes and getTransactionMode reports it.
     */
    public enum TransactionMode 
    {
        /** 
         * The actos will just start a local transaction on the bundled
         * transactional resources within a activity unit.
         */
        ACTIVITY_LOCAL_TA, 
        
        /**
         * The actos will use the current active transaction if possible, else
         * they will attach to a transaction so all acts joined into the same
         * transaction control.
         */
        ACTIVITY_USE_ACTIVE_OR_ATTACH; 
        
    }
    
    /**
     * Returns the required transaction mode.
     * 
     * @return
     */
    public TransactionMode getTransactionMode();
    
    /**
     * Checks whether a global transaction can be handled.
     * 
     * @return true if a global transaction can be handled
     */
    public boolean canHandleGlobalTransaction();
    
    /**
     * Requests a mode for transaction handling.
     * 
     * @param mode A transaction mode that will be used by the THA
     */
    public void setTransactionMode(TransactionMode mode);
}
