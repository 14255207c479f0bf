package emds.epi.impl.context;

import emds.epi.decl.exceptions.AmbiguousDatabaseStateException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.queuing.CommitDecisionHandler;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LogHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Standard Handler for resolving the handler with retry and ambiguous
 * transaction state management.
 */
public class DatabaseDecisionHandler implements CommitDecisionHandler {

  private String taIdentifier;

  private long extermeErrorSleep;

  private int extremeErrorRetries;

  public DatabaseDecisionHandler(long extermeErrorSleep, int extremeErrorRetries) throws EpiBaseException {
    IdentityService identityService =
        (IdentityService)ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
    IdentifierStrategy strategy = identityService.getStrategy("LOCALIDENT");
    // The identifier is drawn once per handler, so one handler instance marks exactly one
    // transaction.
    taIdentifier = strategy.getStringIdentifier("TA_COMMIT_DESC", "TA_");
    this.extermeErrorSleep = extermeErrorSleep;
    this.extremeErrorRetries = extremeErrorRetries;
  }

  /**
   * Prepares the commit decision for a specific transaction. At this point we
   * write the transaction identifier into the database.
   */
  public void prepareCommit(Connection connection) throws EpiBaseException {
    PreparedStatement statement = null;
    ResultSet resSet = null;
    try {
      // The marker is written on the transaction's own connection, so it commits or rolls back
      // together with the data. Finding it later means the commit took effect.
      statement =
          connection.prepareStatement("insert into ORC_COMMIT_DESC( OCD_TAID, OCD_TIME, OCD_NODE ) values (?,?,?)");
      statement.setString(1, taIdentifier);
      statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      statement.setString(3, BaseNodeData.getNodeId());
      statement.executeUpdate();
    } catch (Exception e) {
      throw new TechnicalException(e, true);
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(statement);
    }
  }

  /**
   * Commit successfull for a specific transaction. Removes the identifier
   * marker in the database.
   */
  public void commitWithSuccess(Connection connection) {
    PreparedStatement statement = null;
    try {
      // Matching on node id as well as identifier keeps nodes that share the table from removing
      // each other's markers.
      statement = connection.prepareStatement("delete from ORC_COMMIT_DESC where OCD_TAID = ? and OCD_NODE = ?");
      statement.setString(1, taIdentifier);
      statement.setString(2, BaseNodeData.getNodeId());
      statement.executeUpdate();
      // Commits the passed connection. After a successful commit this commits only the deletion. A
      // failure is only logged and leaves the row in place.
      connection.commit();
    } catch (Exception e) {
      LogHelper.logError("Failed to delete transaction identifier", e);
    } finally {
      ResourceHelper.close(statement);
    }
  }

  /**
   * Called when an error occured within the commit. In the case of an rollback
   * error within a transactional environment we need to manage the retries of
   * the transaction resolution.
   */
  public void commitWithError(AmbiguousDatabaseStateException e) throws EpiBaseException {
    handleCommitException(e);
  }

  /**
   * Checks whether the transaction identifier is still present in the
   * database and removes it if so. Returns true if it was found.
   */
  private boolean checkTransactionIdentifierAndDelete() throws Throwable {
    RuntimeDatabaseService runtimeDatabase =
        (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
    PreparedStatement stmtFetch = null;
    ResultSet resSet = null;
    // A separate connection is used, so the check reads the marker apart from the failed
    // transaction's connection.
    Connection connection = runtimeDatabase.getConnection(null);
    boolean result = false;
    try {
      stmtFetch = connection.prepareStatement("select 1 from ORC_COMMIT_DESC where OCD_TAID = ? and OCD_NODE = ?");
      stmtFetch.setString(1, taIdentifier);
      stmtFetch.setString(2, BaseNodeData.getNodeId());
      resSet = stmtFetch.executeQuery();
      if (resSet.next()) {
        // The row's presence shows the original commit went through. It is deleted and committed
        // on this check connection.
        commitWithSuccess(connection);
        result = true;
      }
      // Also commits when no row was found, ending the read before the connection is released.
      connection.commit();
      return result;
    } catch (Throwable t) {
      connection.rollback();
      LogHelper.logError("DatabaseDecisionHandler: checkTransactionIdentifierAndDelete: ", t);
      throw t;
    } finally {
      ResourceHelper.close(resSet);
      ResourceHelper.close(stmtFetch);
      if (connection != null) {
        runtimeDatabase.releaseConnection(connection);
      }
    }

  }

  /**
   * Called when an ambigous transaction error occured on commit. We retry till
   * the given number of tries and then throw the commit exception.
   */
  public void handleCommitException(AmbiguousDatabaseStateException amgExcept) throws EpiBaseException {
    // Each attempt waits extermeErrorSleep ms first. Only an exception from the check counts as a
    // retry. A found marker returns normally. A missing marker stops at once and throws the
    // ambiguous exception. With extremeErrorRetries of 0 or less, it throws without checking. For
    // example, 3 retries at 1000 ms give at most 3 checks over at least 3 seconds.
    int currentRetries = 0;
    while (currentRetries < extremeErrorRetries) {
      try {
        LogHelper.logError("DatabaseDecisionHandler: handleCommitException");
        Thread.sleep(extermeErrorSleep);
        if (checkTransactionIdentifierAndDelete() == false) {
          break;
        }
        return;
      } catch (Throwable ex) {
        LogHelper.logError("DatabaseDecisionHandler: handleCommitException: ", ex);
        currentRetries++;
      }
    }
    throw amgExcept;
  }
}
