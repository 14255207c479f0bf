package emds.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for handling paged query requests, depending on the underlying database.
 */
interface SQLPagingHandler {

  /**
   * Returns the native SQL statement query, including additional limiting information where needed.
   *
   * @param query - the paged query construct.
   * @param startRow - the initial row of the requested page (result). Even if the resulting query does not need it, the parameter is retained for consistency.
   * @param fetchSize - the amount of entries/rows to be fetched.
   * @return the modified native query to be executed directly.
   */
  String getNativeQuery(String query, int startRow, int fetchSize);
  
  /**
   * Executes the modified query or sets the request pagedStatement appropriately.<br/>
   * @param pagedStatement - the pagedStatement, based on the modified query composed by getNativeQuery, ready to be executed
   * @param startRow - the initial row of the requested page (result). If needed, the ResultSet.absolute mechanism will be invoked for accessing the
   *                   requested row.
   * @param fetchSize - the amount of entries to be fetched.
   * @return the fetched set of entries as ResultSet.
   * @throws SQLException - common SQLException
   */
  ResultSet executeQuery(PreparedStatement pagedStatement, int startRow, int fetchSize) throws SQLException;
  
}
