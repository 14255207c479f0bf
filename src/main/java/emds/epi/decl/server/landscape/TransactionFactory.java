/*
 * Service that starts, finds and detaches transactions by identifier, resolves transaction
 * protocols by class name, and tracks an active transaction through enter and leave scope calls.
 * It can also check transaction lifetimes and accepts background jobs.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.decl.server.baseservices.Service;

public interface TransactionFactory extends Service {

  String NAME = "TransactionFactory";

  /**
   * Takes the same spec as startTransaction but returns no handler.
   */
  void checkStartTransaction(TransactionSpec txSpec) throws EpiBaseException;

  TransactionHandler startTransaction(TransactionSpec txSpec, boolean exclusiveResources) throws EpiBaseException;

  void detachTransaction(String transactionId);

  TransactionProtocol getProtocoll(String className) throws EpiBaseException;

  TransactionHandler getTransaction(String txNumber);

  void enterTransactionScope(String transaction) throws TechnicalException;

  void leaveTransactionScope() throws TechnicalException;

  TransactionHandler getActiveTransaction();

  void checkTransactionLifeTime();

  void registerBackgroundJob(TABackgroundJob job);
}
