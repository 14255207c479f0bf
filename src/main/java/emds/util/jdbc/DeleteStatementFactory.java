package emds.util.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * some database system support a LIMIT for delete statements. This class implements a factory to provide the
 * correct QUERY for executing
 */
public class DeleteStatementFactory {

	/**
	 * DELETE statement for Oracle databases
	 */
	final static String ORACLE_LIMITED_DELETE = "DELETE FROM $(TABLE) WHERE $(CONDITION) AND ROWNUM <= $(COUNT)";

	/**
	 * DELETE statement for MySQL
	 */
	final static String MYSQL_LIMITED_DELETE = "DELETE FROM $(TABLE) WHERE $(CONDITION) LIMIT $(COUNT)";

	/**
	 * DELETE statement for Microsoft SQL Server 
	 * 
	 */
	final static String MSSQL_LIMITED_DELETE = "DELETE TOP($(COUNT)) FROM $(TABLE) WITH(READPAST) WHERE $(CONDITION)";
	
	/**
	 * DELETE statement for all other databases which does not support a dedicated delete statement
	 */
	final static String DEFAULT_LIMITED_DELETE = "DELETE FROM $(TABLE) WHERE $(CONDITION)";
	
	private static String TABLE_TAG = "$(TABLE)";
	private static String COUNT_TAG = "$(COUNT)";
	private static String CONDITION_TAG = "$(CONDITION)";

	/**
	 * build a limited delete statement
	 * 
	 * @param connection database connection
	 * @param tableName table to delete from
	 * @param condition where condition
	 * @param limit maximum number of rows to delete
	 * @return prepared delete statement
	 * @throws SQLException sql exception
	 */
	public static PreparedStatement createLimitedDeleteStatement(
			Connection connection, String tableName, String condition, int limit) throws SQLException {
		// The template is chosen from the prefix of the database product name.
		String statement = getDeleteStatement(connection);
		statement = statement.replace(TABLE_TAG, tableName);
		statement = statement.replace(COUNT_TAG, Integer.toString(limit));
		// The condition is inserted last, so tag-like text inside it is left untouched.
		statement = statement.replace(CONDITION_TAG, condition);
		return connection.prepareStatement(statement);
	}

	private static String getDeleteStatement(Connection connection)
			throws SQLException {
		DatabaseMetaData metaData = connection.getMetaData();
		String databaseName = metaData.getDatabaseProductName();

		if (databaseName.startsWith("MySQL")) {
			return MYSQL_LIMITED_DELETE;
		} else if (databaseName.startsWith("Microsoft SQL Server")) {
			// READPAST in the SQL Server template skips rows locked by other transactions instead
			// of waiting for them.
			return MSSQL_LIMITED_DELETE;
		} else if (databaseName.startsWith("Oracle")) {
			return ORACLE_LIMITED_DELETE;
		} else {
			// The fallback template has no row limit, so the limit argument is dropped and every
			// row matching the condition is deleted.
			return DEFAULT_LIMITED_DELETE;
		}

	}

}
