package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

/** Interface for handling changes to a construction result. 
 */
public interface TransactionalConstructor extends MessageConstructor {
    /** Start a transaction where all the changes will be hold inside the handler.
     */
    public void startTransaction();
    
    /**
     * Applies the changes held since startTransaction.
     */
    public void commitTransaction() throws EpiBaseException;
    
    /**
     * Discards the held changes; ex is the failure that caused the rollback.
     */
    public void rollbackTransaction(Exception ex) throws EpiBaseException;
}
