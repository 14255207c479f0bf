package emds.epi.impl.context;

import emds.epi.decl.server.baseservices.RuntimeDatabaseService;
import emds.epi.decl.server.baseservices.ServiceRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;

/**
 * Hibernate connection provider. Called by the internal hibernate system to
 * supply a connection. This will only exist of we use the hibernate backend.
 */
public class HibernateConnectionProvider implements ConnectionProvider {

  public HibernateConnectionProvider() {
  }

  /**
   * Nothing to close.
   */
  public void close() throws HibernateException {
  }

  /**
   * Closes the connction, but only if we are not within a triggered outer
   * context.
   */
  public void closeConnection(Connection connection) throws SQLException {
    RuntimeDatabaseService service =
        (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);

    // Inside an active context, the connection belongs to the context's database member, which
    // releases it on close. Releasing it here too would hand it back while the context still uses
    // it.
    if (!RuntimeContext.isActive()) {
      service.releaseConnection(connection);
    }
  }

  /**
   * Configure. Internally nothing to do.
   */
  public void configure(Properties properties) throws HibernateException {
  }

  /**
   * Obtains a connection. This is either taken from the active context or
   * initialized anew. In case of an existing context we need to use the
   * correct db connection in order to use the correct transaction and in case
   * of a new execution it is essential to close the previous the connection
   * when the session is closed.
   */
  public Connection getConnection() throws SQLException {
    RuntimeDatabaseService service =
        (RuntimeDatabaseService)ServiceRegistry.getServiceInstance("DatabaseService", RuntimeDatabaseService.class);
    try {
      // Inside a context, Hibernate gets the same connection as the DATABASECONTEXT member, so its
      // statements join that transaction.
      if (RuntimeContext.isActive()) {
        return (Connection)RuntimeContext.obtainContext().getContextObject(DatabaseContextVariable.NAME, Connection.class);
      } else {
        // Outside a context, a connection is taken under the name "default" and is released again
        // in closeConnection.
        return service.getConnection("default");
      }
    } catch (Exception e) {
      // Every failure surfaces as SQLException, the checked type this method declares. The cause
      // is not attached.
      throw new SQLException("Failed to obtain connection");
    }
  }

  /**
   * Stating if the int supports aggressive release. The answer is no.
   */
  public boolean supportsAggressiveRelease() {
    // Returning false keeps one connection for the session instead of releasing it after each
    // statement.
    return false;
  }
}
