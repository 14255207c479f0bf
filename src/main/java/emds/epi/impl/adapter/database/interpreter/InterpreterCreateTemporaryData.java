/*
 * Runs a block of selects into one shared message constructor and stores the resulting tree as a
 * variable. The block's statements are built as a nested statement list at construction. At
 * execution every select writes its rows into the same constructor, and the finished root element
 * is then set under the configured variable name.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.impl.adapter.database.parser.syntax.CreateTemporaryData;
import emds.util.type.Parameter;

import java.sql.SQLException;
import java.util.List;

public class InterpreterCreateTemporaryData implements InterpretedStatement
{
    /**
     * Name of the external variable that receives the root element after execution.
     */
    String variable;
    InterpretedStatementList statementList;

    
    public InterpreterCreateTemporaryData(ScenarioElement ownerElement, CreateTemporaryData sqlStatement, List<Parameter> paramters, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException
    {
        
        variable = sqlStatement.getVariableName();
        statementList = new InterpretedStatementList(ownerElement, sqlStatement.getStatementList(), paramters, namespaceContext);
    }

    public void executeStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        SimpleMessageConstructor messageConstructor = new SimpleMessageConstructor();
        // Each statement is cast to SelectStatement, so the block is expected to contain only
        // selects. Every select runs with namespace "emds:temp" and no parent result set.
        for (InterpretedStatement stmt: statementList.getStatementList())
            ((SelectStatement)stmt).executeAndBuildResult("emds:temp", null, queryContext.getExtVariables(), messageConstructor);
        
        // Set once, after all selects have run. Any earlier value of the variable is replaced.
        queryContext.getExtVariables().setVariable(variable, messageConstructor.getRootElement());
    }

    public void prepareStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        statementList.prepareStatement(queryContext);
    }

    public void releaseResources()
    {
        for (InterpretedStatement stmt: statementList.getStatementList())
            stmt.releaseResources();
    }
}
