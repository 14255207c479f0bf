/*
 * Runs the inherited prepared query with freshly bound parameters and stores the open ResultSet in
 * an external variable, leaving it open for later statements to read. Each execution opens a new
 * result set, and all of them are tracked until release.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.impl.adapter.database.parser.syntax.CreateResultSet;
import emds.epi.impl.util.ResourceHelper;
import emds.util.type.Parameter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Statement to hold the result set of a select statement in a variable.
 */
public class InterpretedResultSet extends SimpleSQLStatement {

    String varName;
    /**
     * Grows by one on each execution and is emptied only by releaseResources.
     */
    List<ResultSet> freeList = new ArrayList<ResultSet>();

    /**
     * @see SimpleSQLStatement#SimpleSQLStatement(ScenarioElement, SqlStatement, List, List)
     */
    public InterpretedResultSet(final ScenarioElement ownerElement, final CreateResultSet sqlStatement,
            final List<Parameter> parameters, 
            final List<NamespaceDeclaration> namespaceContext) throws EpiBaseException {
        super(ownerElement, sqlStatement.getStatement(), parameters, namespaceContext);

        this.varName = sqlStatement.getVariableName();
    }

    @Override
    public void executeStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        bindParameter(queryContext);
        final ResultSet resSet = this.prepStatement.executeQuery();
        this.freeList.add(resSet);
        queryContext.getExtVariables().setVariable(this.varName, resSet);
    }

    @Override
    public void releaseResources() {
        // All result sets opened since the last release are closed before the inherited release
        // runs. The list is then cleared so that a later release does not close them again.
        for (final ResultSet resSet : this.freeList) {
            ResourceHelper.close(resSet);
        }
        this.freeList.clear();
        super.releaseResources();
    }
}
