package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.SQLException;

/**
 * Abstract representation of an interpreter statement, the prepareStatement and releaseResources 
 * methods are called by the interpreter to prepare the statement if it will be executed several times
 * and to release it afterwards.
 */
public interface InterpretedStatement {
	/**
	 * Executes the statement with the passed dataSource
	 * @param queryContext the queryContext to get the variable container and releated data 
	 */
	void executeStatement(QueryContext queryContext) throws EpiBaseException, SQLException;
	
    /**
     * The stament should prepare its resources as needed.
     * @param queryContext the queryContext
     * @throws EpiBaseException
     * @throws SQLException
     * @see QueryContext
     */
    void prepareStatement(QueryContext queryContext) throws EpiBaseException, SQLException;

    /**
     * Release any resources bound to the statement.
     */
    void releaseResources();
}
