package emds.util.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class SQLPagingHandlerBase implements SQLPagingHandler {

  public SQLPagingHandlerBase() {
    super();
  }
  
  @Override
  public ResultSet executeQuery(PreparedStatement pagedStatement, int startRow, int fetchSize) 
                                throws SQLException {
    return pagedStatement.executeQuery();
  }

}
