/*
 * Executes a parameter-bound SQL statement and, when its text contains the exact hint
 * WITH(READPAST), treats an empty outcome as rows skipped because they were locked. It then
 * re-runs the statement up to ten times, half a second apart, and finally once more with the hint
 * removed. Single updates, queries and batches follow this pattern, and the superclass parameters
 * are rebound before every run. Queries keep their statement in statementToClose, so close must be
 * called after the returned result set is read, and batch runs use resultMapping and overallResult
 * to report each count at its set's first-run position.
 */
package emds.util.jdbc;

import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Prepared statement wrapper containing a SQL query. Statements using the WITH(READPAST) hint
 * are retried when they affect or return no rows, and finally executed without the hint.
 */
public class PreparedEnforcedStatement extends ParameterBoundStatement {

  static Logger logger = Logger.getLogger("emds.runtime");

  private List<Integer> resultMapping = new ArrayList<Integer>();

  private int[] overallResult = null;

  private PreparedStatement statementToClose = null;

  public PreparedEnforcedStatement(Connection connection, String statement) {
    super(connection, statement);
  }

  /**
   * With mayBeNull true a zero update count is an acceptable result, so the statement runs once
   * without the hint and without retries.
   */
  public int executeUpdateWithNull(boolean mayBeNull) throws SQLException {
    if (mayBeNull) {
      return executeWithOutReadPast();
    }
    return executeUpdate();
  }
  
  private int executeWithOutReadPast() throws SQLException {
    PreparedStatement forcedStatement = null;
    try {
      // Only the exact text WITH(READPAST) is removed; other spellings or spacing stay in the SQL.
      forcedStatement = connection.prepareStatement(statement.replace("WITH(READPAST)", ""));
      bindParametersToStatement(forcedStatement);
      return forcedStatement.executeUpdate();
    } finally {
      ResourceHelper.close(forcedStatement);
    }
  }
  
  private void bindParametersToStatement(PreparedStatement statement) throws SQLException {
    for (ParameterType param : this.parameter) {
      param.bindToStatement(statement);
    }
  }

  public int executeUpdate() throws SQLException {
    PreparedStatement stmt = null;
    try {
      stmt = connection.prepareStatement(statement);
      bindParametersToStatement(stmt);
      int result = stmt.executeUpdate();
      if ((result == 0) && (statement.contains("WITH(READPAST)"))) {
        // Worked case: zero rows on the first run leads to up to ten more runs, about five seconds
        // of sleeping; if the tenth still returns 0, repeat is 0 and one run without the hint
        // decides the result.
        int repeat = 10;
        while ((result == 0) && (repeat > 0)) {
          if (repeat < 5) {
            logger.warning("SLEEPING: " + repeat + "millis, " + statement);
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
          }
          bindParametersToStatement(stmt);
          result = stmt.executeUpdate();
          repeat--;
        }
        if ((result == 0) && (repeat == 0)) {
          logger.warning("Executing without optimizer hint " + statement);
          result = executeWithOutReadPast();
          logger.warning("Executed without optimizer hint");
        }
      }
      return result;
    } finally {
      ResourceHelper.close(stmt);
    }
  }

  /**
   * The resultset is only returned when it holds at least one row, otherwise null is returned.
   * The result set is positioned on its first row.
   */
  public ResultSet executeQueryWithNonEmptyData() throws SQLException {
    ResultSet resSet = null;
    // The statement is kept in a field rather than closed here, because closing a JDBC statement
    // closes its result set; close releases it later.
    statementToClose = connection.prepareStatement(statement);
    bindParametersToStatement(statementToClose);
    resSet = statementToClose.executeQuery();
    if (resSet.next()) {
      return resSet;
    }
    ResourceHelper.close(resSet);
    resSet = null;
    if (statement.contains("WITH(READPAST)")) {
      int repeat = 10;
      while (repeat > 0) {
        if (repeat < 5) {
          logger.warning("SLEEPING: " + repeat + "millis, " + statement);
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        bindParametersToStatement(statementToClose);
        resSet = statementToClose.executeQuery();
        if (resSet.next()) {
          return resSet;
        }
        ResourceHelper.close(resSet);
        repeat--;
      }
      logger.warning("Executing without optimizer hint: " + statement.replace("WITH(READPAST)", ""));
      // The hinted statement is closed before the field is reused for the unhinted one, which
      // close then releases.
      ResourceHelper.close(statementToClose);
      statementToClose = connection.prepareStatement(statement.replace("WITH(READPAST)", ""));
      bindParametersToStatement(statementToClose);
      resSet = statementToClose.executeQuery();
      if (resSet.next()) {
        return resSet;
      }
      ResourceHelper.close(resSet);
      resSet = null;
      logger.warning("Executed without optimizer hint");      
    }
    // null comes back both when the statement has no hint and when every attempt found no row.
    return null;
  }

  public void close() throws SQLException {
    if (statementToClose != null) {
      statementToClose.close();
    }
  }

  /**
   * Any count of zero or below counts as empty, including the negative status codes JDBC may
   * report for batch entries.
   */
  private boolean hasEmptyResult(int[] results) {
    for (int entry : results) {
      if (entry <= 0)
        return true;
    }
    return false;
  }

  /**
   * Counts arrive in the order of the current parameterBatch; resultMapping turns each index into
   * the position that set had in the first run, so overallResult keeps original positions.
   */
  private int[] executeBatchUpdate(PreparedStatement statement) throws SQLException {
    bindParameterAsBatch(statement);
    int[] currentResults = statement.executeBatch();
    for (int i = 0; i < currentResults.length; i++) {
      overallResult[resultMapping.get(i)] = currentResults[i];
    }
    return currentResults;
  }

  /**
   * Sets that changed rows are removed so only empty ones are retried, and walking from the end
   * keeps lower indices valid. Example: results [1,0,1] over sets 0,1,2 remove index 2 then 0,
   * leaving set 1 with mapping [1].
   */
  private void reduceBatchSetByResult(int[] currentResults) {
    for (int i = currentResults.length - 1; i >= 0; i--) {
      if (currentResults[i] > 0) {
        parameterBatch.remove(i);
        resultMapping.remove(i);
      }
    }
  }

  private void bindParameterAsBatch(PreparedStatement statement) throws SQLException {
    statement.clearBatch();
    for (List<ParameterType> paramSet : parameterBatch) {
      for (ParameterType param : paramSet) {
        param.bindToStatement(statement);
      }
      statement.addBatch();
    }
  }

  private void initResultMapping() {
    for (int i = 0; i < parameterBatch.size(); i++) {
      resultMapping.add(i);
    }
    overallResult = new int[parameterBatch.size()];
  }
  
  public int[] executeBatch() throws SQLException {
    PreparedStatement stmt = null;
    PreparedStatement forcedStatement = null;
    // resultMapping must be the identity over the current batch before the first run, because
    // executeBatchUpdate writes results through it.
    initResultMapping();
    try {
      stmt = connection.prepareStatement(statement);
      int[] result = executeBatchUpdate(stmt);
      if (hasEmptyResult(result) && (statement.contains("WITH(READPAST)"))) {
        int repeat = 10;
        while (hasEmptyResult(result) && (repeat > 0)) {
          reduceBatchSetByResult(result);
          if (repeat < 5) {
            logger.warning("SLEEPING: " + repeat + "millis, " + statement);
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
          }
          result = executeBatchUpdate(stmt);
          repeat--;
        }
        if (hasEmptyResult(result) && (repeat == 0)) {
          logger.warning("Executing without optimizer hint " + statement);
          reduceBatchSetByResult(result);
          forcedStatement = connection.prepareStatement(statement.replace("WITH(READPAST)", ""));
          result = executeBatchUpdate(forcedStatement);
          logger.warning("Executed without optimizer hint");
        }
      }
      // A set that succeeded in an earlier run keeps that run's count here; a retried set holds
      // its latest count.
      return overallResult;
    } finally {
      ResourceHelper.close(forcedStatement);
      ResourceHelper.close(stmt);
    }
  }
}
