/*
 * Carries the per-run state that every interpreted statement shares: the external variable
 * container, the JDBC connection, the database reference and the mass-data flag. It is also the
 * single place where statements get their prepared JDBC statements, which lets a select with an
 * optimizer hint be routed through JoinStatementImpl.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.interpreter.optimize.JoinStatementImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class QueryContext 
{
    private VariableContainer extVariables;
    private Connection connection;
    private Reference<DatabaseEnvironmentEntry> databaseReference;
    /**
     * Only stored and exposed here. The shown code never reads it.
     */
    private boolean optimizeForMassdata;


    public QueryContext(VariableContainer extVariables, Connection connection, Reference<DatabaseEnvironmentEntry> databaseReference, boolean optimizeForMassdata)
    {
        this.extVariables = extVariables;
        this.connection = connection;
        this.databaseReference = databaseReference;
        this.optimizeForMassdata = optimizeForMassdata;
    }

    public VariableContainer getExtVariables()
    {
        return extVariables;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public Reference<DatabaseEnvironmentEntry> getDatabaseReference()
    {
    	return databaseReference;
    }
    
    public boolean isOptimizeForMassdata()
    {
    	return optimizeForMassdata;
    }
    
    /**
     * A select whose parsed source carries an optimizer hint is prepared by JoinStatementImpl,
     * which also receives the hint and the 1-based join parameter positions. Every other
     * statement, including a select without a hint, uses the connection's plain prepareStatement
     * on the native SQL.
     */
    public PreparedStatement prepareStatement(SimpleSQLStatement statement) throws SQLException, EpiBaseException
    {
        if (statement instanceof SelectStatement)
        {
            SelectStatement select = (SelectStatement)statement;
            if (select.getSource().getOptimizerHint() != null)
                   return JoinStatementImpl.prepare(connection, select.getNativeStatment(), select.getSource().getOptimizerHint(), select.getJoinPositions());
        }

        return connection.prepareStatement(statement.getNativeStatment());

    }
}
