/*
 * Implements a script while loop. The boolean condition is compiled once at construction, through
 * the ExpressionEvaluatorService from the service registry, and the body is built as a nested
 * statement list. Each pass evaluates the condition against the context's external variables, so
 * only changes the body makes to those variables can end the loop.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.impl.adapter.database.parser.syntax.WhileStatement;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.sql.SQLException;
import java.util.List;

public class InterpretedWhileStatement implements InterpretedStatement
{
    ExpressionEvaluator booleanExpression = null;
    InterpretedStatementList interpretedList = null;

    public InterpretedWhileStatement(ScenarioElement ownerElement, WhileStatement whileStatement, List<Parameter> paramters, List<NamespaceDeclaration> namespaceContext) throws EpiBaseException
    {
        ExpressionEvaluatorService expressionFactory = (ExpressionEvaluatorService)ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);
        // Compiled with a BOOLEAN result type, which is why the evaluation result is cast to
        // Boolean below.
        booleanExpression = expressionFactory.compileExpression(ownerElement, whileStatement.getExpression(), paramters, PropertyTypes.BOOLEAN, namespaceContext);
        interpretedList = new InterpretedStatementList(ownerElement, whileStatement.getStatements(), paramters, namespaceContext);
    }
    

    public void executeStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        Boolean exprVal = (Boolean)booleanExpression.evaluateExpression(queryContext.getExtVariables());
        // A null result counts as false. The body can therefore run zero times when the condition
        // is false or null on the first check.
        while (exprVal != null && exprVal.booleanValue())
        {
            interpretedList.executeStatement(queryContext);
            // Evaluated again after every pass, because the body may have changed the variables
            // the condition reads.
            exprVal = (Boolean)booleanExpression.evaluateExpression(queryContext.getExtVariables());
        }
    }

    /**
     * Only the body is prepared, since the condition was already compiled in the constructor.
     */
    public void prepareStatement(QueryContext queryContext) throws EpiBaseException, SQLException
    {
        interpretedList.prepareStatement(queryContext);
    }

    public void releaseResources()
    {
        interpretedList.releaseResources();
    }
}
