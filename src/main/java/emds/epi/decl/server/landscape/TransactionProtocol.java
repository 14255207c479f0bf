/*
 * Starts a transaction handler from an id, a leniency flag and a maximum timeout, and finishes a
 * transaction by its id.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.TechnicalException;

public interface TransactionProtocol {

  TransactionHandler startTransaction(String transactionId, boolean lenient, long maxTxTimeout) throws TechnicalException;

  void finishTransaction(String txId);

}
