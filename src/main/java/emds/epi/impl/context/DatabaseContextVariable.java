package emds.epi.impl.context;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.AmbiguousDatabaseStateException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.queuing.CommitDecisionHandler;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * JDBC Database connection. The database connection is obtained from the
 * database service and will be manunally managed.
 */
public class DatabaseContextVariable implements ContextVariableHandler {

  public static final String NAME = "DATABASECONTEXT";

  static BlockingQueue<Connection> m_Connections = new LinkedBlockingQueue<Connection>();

  public DatabaseContextVariable() {
  }

  /**
   * Creates the database context object for the current runtime context. The
   * connection is determined by the triggering context and is traced within the
   * member.
   */
  public ContextTransactionMember createContextVariable(RuntimeContext owner, QualityOfService qos)
      throws EpiBaseException {
    RuntimeDatabaseService service =
        (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
    // The connection is requested under the owning context's name and is kept by this member until
    // close hands it back.
    Connection connection = service.getConnection(owner.getContextName());
    return new ContextTransactionMemberImpl(connection);
  }

  /**
   * Returns the java class type of the handler.
   */
  public Class<?> getClassType() {
    return Connection.class;
  }

  /**
   * The context backend object. This wraps the connection with the correct
   * transactional state to make it available to the using component.
   */
  private static class ContextTransactionMemberImpl implements ContextTransactionMember {

    private Connection connection;
    private CommitDecisionHandler handler = null;

    public ContextTransactionMemberImpl(Connection connection) {
      this.connection = connection;
    }

    public int getTransactionType() {
      return 1;
    }

    public boolean hasGlobalVote() {
      return false;
    }

    /**
     * Voting step. At this point the XA transaction is already prepared. The
     * handler at this point should prepare a commit room to get an information
     * in case of ambigous database state.
     */
    public void voteCommit() throws EpiBaseException {
      // The handler is read from the active context at vote time and kept for commit(). If it is
      // null, no marker is prepared and commit() skips the success and resolution steps.
      handler = RuntimeContext.obtainContext().getCommitDecisionHandler();
      if (handler != null) {
        handler.prepareCommit(connection);
      }
    }

    /**
     * Commit step. In case of a local transaction this commits directly the
     * bound connection. In case of a non XA or non local transaction it is up
     * to the using module to call the commit or rollback call on the connection
     * or to simply close the connection (which le make it in a rollback state).
     */
    public void commit() throws EpiBaseException {
      // failure case test
      boolean wantException = false;
      try {
        if (wantException) {
          throw new TechnicalException("Einfehler", false);
        }
        // With auto-commit on, the work is already committed statement by statement, so only a
        // manual transaction needs this commit.
        if (!connection.getAutoCommit()) {
          connection.commit();
        }
        if (wantException) {
          throw new TechnicalException("Einfehler", false);
        }
        // The success notice comes after the commit, so a handler removes its marker only once the
        // data is committed.
        if (handler != null) {
          handler.commitWithSuccess(connection);
        }
      } catch (Exception e) {
        // checkweg mit handler
        AmbiguousDatabaseStateException except = new AmbiguousDatabaseStateException(e);
        // Without a handler, any commit failure reaches the caller as an ambiguous database state.
        if (handler == null) {
          throw except;
        }
        // A failed rollback is ignored, so the handler always resolves the original commit
        // failure.
        try {
          connection.rollback();
        } catch (Exception e1) {
          // doppelte Probleme, interessiert nicht
        }
        handler.commitWithError(except);

      }
    }

    /**
     * Rollsback a possibly opened database trasnaction.
     */
    public void rollback() {
      try {
        connection.rollback();
      } catch (Exception e) {
      }

    }

    /**
     * Releases the connection to the database service.
     */
    public void close() {
      RuntimeDatabaseService service =
          (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);

      // The connection goes back to the database service rather than being closed here.
      service.releaseConnection(connection);
    }

    public Object getContextObject() {
      return connection;
    }
  }
}
