/*
 * Turns a parsed statement list into runnable interpreter objects and drives them as a single
 * statement. The constructor maps each parsed statement, in list order, to an interpreted
 * counterpart, passing every one the same owner, parameters and namespace context. Prepare,
 * execute and release then forward to the children in that same order. While loops, temporary-data
 * blocks and selects build their own instances of this class for their bodies, so a script becomes
 * a tree that is driven from its root.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.impl.adapter.database.parser.syntax.AssignmentStatement;
import emds.epi.impl.adapter.database.parser.syntax.CreateMessageStatement;
import emds.epi.impl.adapter.database.parser.syntax.CreateResultSet;
import emds.epi.impl.adapter.database.parser.syntax.CreateTemporaryData;
import emds.epi.impl.adapter.database.parser.syntax.IfStatement;
import emds.epi.impl.adapter.database.parser.syntax.IteratorStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLSelectStatement;
import emds.epi.impl.adapter.database.parser.syntax.SQLStatement;
import emds.epi.impl.adapter.database.parser.syntax.Statement;
import emds.epi.impl.adapter.database.parser.syntax.StatementList;
import emds.epi.impl.adapter.database.parser.syntax.WhileStatement;
import emds.util.type.Parameter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class InterpretedStatementList implements InterpretedStatement
{
    /**
     * Keeps the parsed order. The getter hands out this same list, and callers such as
     * temporary-data and select handling iterate it directly.
     */
    List<InterpretedStatement> statementList = new ArrayList<InterpretedStatement>();

    public InterpretedStatementList(ScenarioElement ownerElement, StatementList<? extends Statement> stmtList, List<Parameter> paramters, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException
    {
        for (Statement stmt: stmtList.getStatementList())
            statementList.add(createFromConfiguration(ownerElement, stmt, paramters, namespaceContext));
    }

    public List<InterpretedStatement> getStatementList()
    {
        return statementList;
    }

    /**
     * Chooses the interpreted class by the runtime type of the parsed statement. The tests run top
     * to bottom and the first match wins.
     */
    private InterpretedStatement createFromConfiguration(ScenarioElement ownerElement, Statement statement, List<Parameter> parameters, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException
    {
        if (statement instanceof CreateResultSet)
            return new InterpretedResultSet(ownerElement, (CreateResultSet)statement, parameters, namespaceContext);

        if (statement instanceof CreateMessageStatement)
        {
            CreateMessageStatement msgStatement = (CreateMessageStatement)statement;
            // An external create-message statement becomes an InterpretedExternalMessage. Every
            // other create-message statement builds its message data through
            // InterpretedCreateMessageData.
            if (msgStatement.isExternal())
                return new InterpretedExternalMessage(ownerElement, (CreateMessageStatement)statement, parameters, namespaceContext);
            else
                return new InterpretedCreateMessageData(ownerElement, (CreateMessageStatement)statement, parameters, namespaceContext);
        }

        if (statement instanceof CreateTemporaryData)
            return new InterpreterCreateTemporaryData(ownerElement, (CreateTemporaryData)statement, parameters, namespaceContext);
            
        if (statement instanceof IfStatement)
            return new InterpretedIfStatement(ownerElement, (IfStatement)statement, parameters, namespaceContext);

        if (statement instanceof IteratorStatement)
            return new InterpretedIterator(ownerElement, (IteratorStatement)statement, parameters, namespaceContext);
            
        // The select test comes before the generic SQL test. A select that would also match the
        // SQL type therefore gets select handling, with its INTO name and child selects.
        if (statement instanceof SQLSelectStatement)
            return new SelectStatement(ownerElement, (SQLSelectStatement)statement, parameters, namespaceContext);
        
        if (statement instanceof SQLStatement)
            return new SimpleSQLStatement(ownerElement, (SQLStatement)statement, parameters, namespaceContext);

        if (statement instanceof WhileStatement)
            return new InterpretedWhileStatement(ownerElement, (WhileStatement)statement, parameters, namespaceContext);
            
        if (statement instanceof AssignmentStatement)
            return new InterpretedAssignmentStatement(ownerElement, (AssignmentStatement)statement, parameters, namespaceContext);
            
        return null;
    }

    /**
     * All children run in sequence against one shared QueryContext, so a child sees the variables
     * set by earlier ones. An exception from any child stops the remaining ones.
     */
    public void executeStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        for (InterpretedStatement stmt: statementList)
            stmt.executeStatement(queryContext);
    }

    /**
     * Prepares each child in list order before any execution, using the same context that
     * execution will use.
     */
    public void prepareStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        for (InterpretedStatement stmt: statementList)
            stmt.prepareStatement(queryContext);
    }

    public void releaseResources()
    {
        for (InterpretedStatement stmt: statementList)
            stmt.releaseResources();
    }
}
