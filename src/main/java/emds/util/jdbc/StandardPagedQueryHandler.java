/*
 * Pages without changing the SQL: the full query runs and the cursor is moved to the start row.
 */
package emds.util.jdbc;

import emds.epi.impl.util.ResourceHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class StandardPagedQueryHandler implements SQLPagingHandler {

  public StandardPagedQueryHandler() {
    super();
  }

  @Override
  public String getNativeQuery(String query, int startRow, int fetchSize) {
    // Nothing modified for the standard handler, it's the same as the projected query
    return query;
  }

  @Override
  public ResultSet executeQuery(PreparedStatement pagedStatement, int startRow, int fetchSize) 
                                throws SQLException {
    // absolute(startRow) puts the cursor on row startRow, so the first next() returns row
    // startRow+1, and startRow 0 leaves it before the first row; fetchSize is ignored, and on
    // failure the result set is closed before the exception is rethrown.
    ResultSet resSet = pagedStatement.executeQuery();
    try {
      if (startRow > 0) {
        resSet.absolute(startRow);
      }
      return resSet;
    } catch (SQLException sql) {
      ResourceHelper.close(resSet);
      throw sql;
    }
  }
}
