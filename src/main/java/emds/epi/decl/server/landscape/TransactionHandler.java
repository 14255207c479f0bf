/*
 * One transaction with an identifier, type, protocol, owner and integer state. Lifecycle calls
 * cover begin, prepare, commit, commit on context end, rollback and release, and resources are
 * registered and looked up by qualified name. Scope can be entered and left, and the handler
 * reports whether operations are possible and whether it has expired.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import javax.xml.namespace.QName;

public interface TransactionHandler {

  /**
   * States are consecutive integers from 0 to 5, the values getTransactionState returns.
   */
  int STATE_CREATED = 0;

  int STATE_ACTIVE = 1;

  int STATE_COMMIT = 2;

  int STATE_ROLLBACK = 3;

  int STATE_PREPARED = 4;

  int STATE_CLOSED = 5;

  String getTransactionIdentifier();

  int getTransactionState();

  String getTransactionType();

  TransactionProtocol getProtocoll();

  void beginTransaction() throws EpiBaseException;

  void prepareTransaction() throws EpiBaseException;

  void commitTransactionOnContextEnd() throws TechnicalException;

  void commitTransaction() throws EpiBaseException;

  void rollbackTransaction() throws EpiBaseException;

  void release();

  <T extends TransactionResource> T lookupResource(QName name, Class<T> cls);

  void registerResource(QName name, TransactionResource resource) throws TechnicalException, EpiBaseException;

  void leaveTransactionScope() throws TechnicalException;

  void enterTransactionScope() throws TechnicalException;

  void setOwner(String userName);

  String getOwner();

  boolean isOperationPossible();

  boolean hasExpired();

}
