/*
 * Service contract, looked up under NAME, for a business transaction identified by a process
 * reference and a transaction ID. It can test whether the transaction exists, report its
 * TransactionState and undo it.
 */
package emds.epi.decl.server.business;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.Service;

public interface BusinessTransaction extends Service{
	
	public final static String NAME="BusinessTransaction";
	
	public boolean isExisting(Reference<?> adaptePrecess, String transactionID) throws EpiBaseException;
	public TransactionState checkBusinessTransaction(Reference<?> adaptePrecess, String transactionID) throws EpiBaseException;
	public void undoBusinesTransaction(Reference<?> adaptePrecess, String transactionID) throws EpiBaseException;
}
