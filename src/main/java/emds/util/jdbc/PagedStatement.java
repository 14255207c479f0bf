package emds.util.jdbc;

import emds.epi.impl.util.ResourceHelper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * special JDBC prepared statement which allows to get a paged resultset.
 * 
 * Dependent on the Database the sql statement is rewritten accordingly
 */
public class PagedStatement extends ParameterBoundStatement {

	private int startPos;
	private int fetchSize;
	private PreparedStatement queryStatement;
	private boolean isOrderRequired;


	/**
	 * new instance of the prepared statement
	 *
	 * @param connection
	 *            jdbc connection
	 * @param statement
	 *            query statement
	 * @param startPos
	 *            start row
	 * @param fetchSize
	 *            number of records expected
	 */
	public PagedStatement(Connection connection, String statement, int startPos, int fetchSize) {
		super(connection, statement);
		this.startPos = startPos;
		this.fetchSize = fetchSize;
		// This constructor always demands an ORDER BY, because unordered pages can overlap or skip
		// rows between calls.
		this.isOrderRequired = true;
	}


	/**
	 * new instance of the prepared statement
	 *
	 * @param connection
	 *            jdbc connection
	 * @param statement
	 *            query statement
	 * @param fetchSize
	 *            number of records expected
	 * @param isOrderRequired whether the statement must contain an order by clause
	 */
	public PagedStatement(Connection connection, String statement, int fetchSize, boolean isOrderRequired) {
		super(connection, statement);
		// Always starts at the first row.
		this.startPos = 0;
		this.fetchSize = fetchSize;
		this.isOrderRequired = isOrderRequired;
	}
	
	
	/**
	 * The handler is chosen on every call from the product name and, for SQL Server, the major
	 * version.
	 */
	private SQLPagingHandler getPagingHandler()throws SQLException{
		DatabaseMetaData metaData = this.connection.getMetaData();
    	String databaseName = metaData.getDatabaseProductName();
    	int majorVersion = metaData.getDatabaseMajorVersion(); 
        
        if(databaseName.startsWith("MySQL")){
        	return new MySQLPagedQueryHandler();
        }
        else if(databaseName.startsWith("Microsoft SQL Server")){
        	if(majorVersion >= 11){
        		// FETCH NEXT available starting with major version 11
        		return new MSSQL2012QueryHandler(); 
        	}
        	else{
        		return new MSSQL20xxQueryHandler();  
        	}
        }
        else if(databaseName.startsWith("DB2")){
        	return new DB2QueryHandler();
        }	
        else if(databaseName.startsWith("Oracle")){
        	return new OraclePaginationHandler();
        }
        else{
        	return new StandardPagedQueryHandler();
        }

	}

	/**
	 * execute query
	 *
	 * @param scrolltype
	 *            scroll type
	 * @return paged result set
	 * @throws SQLException
	 */
	public ResultSet executeQuery(int scrolltype) throws SQLException {
		// Plain substring test: an ORDER BY inside a subquery or a literal also satisfies it.
		if(this.isOrderRequired && !this.statement.toUpperCase().contains("ORDER BY")){
			throw new SQLException("Failed to execute sql statement. Order by clause is required");
		}

		SQLPagingHandler pagingHandler = this.getPagingHandler(); 
		// The prepared statement is kept in queryStatement so that close() releases it.
		this.queryStatement = this.connection.prepareStatement(pagingHandler.getNativeQuery(this.statement, this.startPos, this.fetchSize), scrolltype, ResultSet.CONCUR_READ_ONLY);
		// Parameters are bound after rewriting. This works because the handlers only wrap or
		// append text and add no placeholders, so the placeholder order is unchanged.
		bindStatement(this.queryStatement);
		return pagingHandler.executeQuery(this.queryStatement, this.startPos, this.fetchSize);
	}

	/**
	 * execute query
	 *
	 * @param scrolltype
	 *            scroll type
	 * @param holdability
	 *            statement holdability
	 * @return paged result set
	 * @throws SQLException
	 */
	public ResultSet executeQuery(int scrolltype, int holdability) throws SQLException {
		if(this.isOrderRequired && !this.statement.toUpperCase().contains("ORDER BY")){
			throw new SQLException("Failed to execute sql statement. Order by clause is required");
		}

		SQLPagingHandler pagingHandler = this.getPagingHandler(); 
		this.queryStatement = this.connection.prepareStatement(pagingHandler.getNativeQuery(this.statement, this.startPos,  this.fetchSize), scrolltype, ResultSet.CONCUR_READ_ONLY, holdability);
		bindStatement(this.queryStatement);
		return pagingHandler.executeQuery(this.queryStatement, this.startPos, this.fetchSize);
	}

	/**
	 * execute query
	 *
	 * @return paged result set
	 * @throws SQLException
	 */
	public ResultSet executeQuery() throws SQLException {
		return this.executeQuery(ResultSet.TYPE_FORWARD_ONLY);
	}

	/**
     * returns the size of all records matching the query. removes all statements starting from order by
     *
     * @return number of possible matches
     * @throws SQLException sqlException
     */
    public int getMaxResultSize() throws SQLException {
        // Text from the last ORDER BY onward is dropped, and the select list is replaced by
        // count(*) from the top-level FROM. "select a from t where x=? order by a" becomes "select
        // count(*) from t where x=? ".
        int orderByIdx = this.statement.toUpperCase().lastIndexOf("ORDER BY");
        String noOrderStmt = orderByIdx < 0 ? this.statement : this.statement.substring(0, orderByIdx);
        int lastWhere = SQLPagingHandlerBase.indexOfTopLevelFrom(noOrderStmt.toUpperCase());
        String countStmt = "select count(*) " + noOrderStmt.substring(lastWhere);
        ResultSet resSet = null;
        PreparedStatement statement = null;
        try {
            statement = this.connection.prepareStatement(countStmt);
            // Binds the same parameters as the paged query, so the count uses the same filter.
            bindStatement(statement);
            resSet = statement.executeQuery();
            if (resSet.next() == false) {
                return 0;
            }
            return resSet.getInt(1);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

	/**
	 * close the statement
	 */
	public void close() {
		ResourceHelper.close(this.queryStatement);
	}

	/**
     * empty entry point
     *
     * @param args arguments
     * @throws SQLException sql exception
     */
    public static void main(String args[]) throws SQLException {
    }
}
