/*
 * Wraps a JDBC Statement so that each call is passed straight to the wrapped statement, and calls
 * that carry SQL text or a cursor name are first written to the "emds.runtime" logger at FINEST.
 * The delegating methods hand back the inner statement's results and exceptions unchanged, and the
 * instance keeps no state besides the inner reference. The statement is created elsewhere and
 * handed in, and close() reaches it only through this wrapper's close().
 */
package emds.epi.impl.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggableStatement implements Statement {
	/**
	 * inner statement
	 * 
	 */
	private Statement innerStatement;
	
	/**
	 * Logger
	 * 
	 */
	private static Logger logger =
		Logger.getLogger("emds.runtime");
	
	/**
	 * Constructor
	 * @param innerStatement: inner statement
	 */
	public LoggableStatement(Statement innerStatement) {
		super();
		
		// The reference is stored as given; a null here only shows up as a NullPointerException
		// when a delegating method first dereferences it.
		this.innerStatement = innerStatement;
	}

	/**
	 * add batch
	 * 
	 */
	public void addBatch(String arg0) throws SQLException {
		// Logged before delegating, so the SQL text is in the log even when the inner call throws
		// an SQLException. Logger.log checks the level itself, so above FINEST nothing is
		// formatted, though the argument array is still built on each call.
		logger.log(Level.FINEST, "addBatch({0})", new Object[]{arg0});
		this.innerStatement.addBatch(arg0);
	}

	/**
	 * cancel
	 * 
	 */
	public void cancel() throws SQLException {
		// Calls that only change or read statement state are not logged; just those carrying SQL
		// text or a cursor name are.
		innerStatement.cancel();
	}

	/**
	 * clear batch
	 * 
	 */
	public void clearBatch() throws SQLException {
		innerStatement.clearBatch();
	}

	/**
	 * clear warnings
	 * 
	 */
	public void clearWarnings() throws SQLException {
		innerStatement.clearWarnings();
	}

	/**
	 * close
	 * 
	 */
	public void close() throws SQLException {
		innerStatement.close();
	}

	/**
	 * execute
	 * 
	 */
	public boolean execute(String arg0, int arg1) throws SQLException {
		// The int flag is boxed into the parameter array, so for "SELECT 1" and 1 a formatting
		// handler prints execute(SELECT 1,1).
		logger.log(Level.FINEST, "execute({0},{1})", new Object[]{arg0,arg1});
		return innerStatement.execute(arg0, arg1);
	}

	/**
	 * execute
	 * 
	 */
	public boolean execute(String arg0, int[] arg1) throws SQLException {
		// Only the SQL text goes into the record; the array argument is not written, and the
		// literal NaV stands in its place in the message.
		logger.log(Level.FINEST, "execute({0},NaV)", new Object[]{arg0});
		return innerStatement.execute(arg0, arg1);
	}

	/**
	 * execute
	 * 
	 */
	public boolean execute(String arg0, String[] arg1) throws SQLException {
		logger.log(Level.FINEST, "execute({0},NaV)", new Object[]{arg0});
		return innerStatement.execute(arg0, arg1);
	}

	/**
	 * execute
	 * 
	 */
	public boolean execute(String arg0) throws SQLException {
		logger.log(Level.FINEST, "execute({0})", new Object[]{arg0});
		return innerStatement.execute(arg0);
	}

	/**
	 * execute batch
	 * 
	 */
	public int[] executeBatch() throws SQLException {
		// Batch execution itself is not logged; the SQL of each batch entry was already logged by
		// addBatch.
		return innerStatement.executeBatch();
	}

	/**
	 * execute query
	 * 
	 */
	public ResultSet executeQuery(String arg0) throws SQLException {
		// The ResultSet comes back as the inner statement's own object, not wrapped, so reads from
		// it are not logged.
		logger.log(Level.FINEST, "executeQuery({0})", new Object[]{arg0});
		return innerStatement.executeQuery(arg0);
	}

	/**
	 * execute update
	 * 
	 */
	public int executeUpdate(String arg0, int arg1) throws SQLException {
		logger.log(Level.FINEST, "executeUpdate({0},{1})", new Object[]{arg0,arg1});
		return innerStatement.executeUpdate(arg0, arg1);
	}

	/**
	 * execute update
	 * 
	 */
	public int executeUpdate(String arg0, int[] arg1) throws SQLException {
		logger.log(Level.FINEST, "executeUpdate({0},NaV)", new Object[]{arg0});
		return innerStatement.executeUpdate(arg0, arg1);
	}

	/**
	 * execute update
	 * 
	 */
	public int executeUpdate(String arg0, String[] arg1) throws SQLException {
		logger.log(Level.FINEST, "executeUpdate({0},NaV)", new Object[]{arg0});
		return innerStatement.executeUpdate(arg0, arg1);
	}

	/**
	 * execute update
	 * 
	 */
	public int executeUpdate(String arg0) throws SQLException {
		logger.log(Level.FINEST, "executeUpdate({0})", new Object[]{arg0});
		return innerStatement.executeUpdate(arg0);
	}

	/**
	 * get connection
	 * 
	 */
	public Connection getConnection() throws SQLException {
		// Returns the inner statement's connection as it reports it, not any object wrapping it.
		return innerStatement.getConnection();
	}

	/**
	 * get fetch direction
	 * 
	 */
	public int getFetchDirection() throws SQLException {
		return innerStatement.getFetchDirection();
	}

	/**
	 * get fetch size
	 * 
	 */
	public int getFetchSize() throws SQLException {
		return innerStatement.getFetchSize();
	}

	/**
	 * get generated keys
	 * 
	 */
	public ResultSet getGeneratedKeys() throws SQLException {
		return innerStatement.getGeneratedKeys();
	}

	/**
	 * get max field size
	 * 
	 */
	public int getMaxFieldSize() throws SQLException {
		return innerStatement.getMaxFieldSize();
	}

	/**
	 * get max rows
	 * 
	 */
	public int getMaxRows() throws SQLException {
		return innerStatement.getMaxRows();
	}

	/**
	 * get more results
	 * 
	 */
	public boolean getMoreResults() throws SQLException {
		return innerStatement.getMoreResults();
	}

	/**
	 * get more results
	 * 
	 */
	public boolean getMoreResults(int arg0) throws SQLException {
		return innerStatement.getMoreResults(arg0);
	}

	/**
	 * get query timeout
	 * 
	 */
	public int getQueryTimeout() throws SQLException {
		return innerStatement.getQueryTimeout();
	}

	/**
	 * get result set
	 * 
	 */
	public ResultSet getResultSet() throws SQLException {
		return innerStatement.getResultSet();
	}

	/**
	 * get result set concurrency
	 * 
	 */
	public int getResultSetConcurrency() throws SQLException {
		return innerStatement.getResultSetConcurrency();
	}

	/**
	 * get result set holdability
	 * 
	 */
	public int getResultSetHoldability() throws SQLException {
		return innerStatement.getResultSetHoldability();
	}

	/**
	 * get result set type
	 * 
	 */
	public int getResultSetType() throws SQLException {
		return innerStatement.getResultSetType();
	}

	/**
	 * get update count
	 * 
	 */
	public int getUpdateCount() throws SQLException {
		return innerStatement.getUpdateCount();
	}

	/**
	 * get warnings
	 * 
	 */
	public SQLWarning getWarnings() throws SQLException {
		return innerStatement.getWarnings();
	}

	/**
	 * set cursor name
	 * 
	 */
	public void setCursorName(String arg0) throws SQLException {
		// setCursorName is the only setter that logs; the numeric and boolean setters below
		// delegate silently.
		logger.log(Level.FINEST, "setCursorName({0})", new Object[]{arg0});
		innerStatement.setCursorName(arg0);
	}

	/**
	 * set escape processing
	 * 
	 */
	public void setEscapeProcessing(boolean arg0) throws SQLException {
		innerStatement.setEscapeProcessing(arg0);
	}

	/**
	 * set fetch direction
	 * 
	 */
	public void setFetchDirection(int arg0) throws SQLException {
		innerStatement.setFetchDirection(arg0);
	}

	/**
	 * set fetch size
	 * 
	 */
	public void setFetchSize(int arg0) throws SQLException {
		innerStatement.setFetchSize(arg0);
	}

	/**
	 * set max field size
	 * 
	 */
	public void setMaxFieldSize(int arg0) throws SQLException {
		innerStatement.setMaxFieldSize(arg0);
	}

	/**
	 * set max rows
	 * 
	 */
	public void setMaxRows(int arg0) throws SQLException {
		innerStatement.setMaxRows(arg0);
	}

	/**
	 * set query timeout
	 * 
	 */
	public void setQueryTimeout(int arg0) throws SQLException {
		innerStatement.setQueryTimeout(arg0);
	}

	/**
	 * The members from here on answer with fixed values or do nothing, and never call
	 * innerStatement, so their results do not reflect the wrapped statement's state.
	 */
	@Override
	public boolean isClosed() throws SQLException {
        return false;
    }
    
    @Override
    public boolean isPoolable() throws SQLException {
        return false;
    }
    
    @Override
    public void setPoolable(boolean poolable) throws SQLException {
        
    }
    
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
    
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return null;
    }
    
    @Override
    public void closeOnCompletion() throws SQLException {
    }
		    
    @Override
    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

}
