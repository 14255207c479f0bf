/*
 * Specialises the connection factory for databases, returning JDBC connections either for a given
 * user name or without one, with a flag saying whether writes are needed.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;

import java.sql.Connection;

public interface DatabaseConnectionFactory extends ConnectionFactory {

  Connection getConnection(String username, boolean writeRequired) throws EpiBaseException;

  Connection getConnection(boolean writeRequired) throws EpiBaseException;

  /**
   * Narrows the return type so callers get the database entry without a cast.
   */
  @Override
  DatabaseEnvironmentEntry getEntry();

}
