/*
 * Compiles an assignment expression once and evaluates it against the query's external variables
 * on each execution. The result is either stored under a named variable or discarded. When a
 * variable is named, the expression is compiled for that parameter's declared type; otherwise it
 * is compiled as VOID. Preparation and release have nothing to do.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.parser.syntax.AssignmentStatement;
import emds.util.type.Parameter;

import java.sql.SQLException;
import java.util.List;

public class InterpretedAssignmentStatement implements InterpretedStatement {

    ExpressionEvaluator assignmentExpr;
    String variable;

    public InterpretedAssignmentStatement(final ScenarioElement ownerElement, final AssignmentStatement statement,
            final List<Parameter> parameters, final List<NamespaceDeclaration> namespaceContext)
            throws EpiBaseException {
        final ExpressionEvaluatorService expressionFactory =
            ServiceRegistry.getServiceInstance("ExpressionEvaluatorService", ExpressionEvaluatorService.class);
        variable = statement.getVarName();
        // A null variable name means the expression runs only for its side effects.
        if (variable != null) {
            // Parameters are searched by name to find the result type; the loop does not stop at a
            // match, so with duplicate names the last matching parameter's type is used.
            for (final Parameter prop : parameters) {
                if (prop.getName().equals(variable)) {
                    assignmentExpr = expressionFactory.compileExpression(ownerElement,
                            statement.getExpression(), parameters, prop.getType(), namespaceContext);
                }
            }
        } else {
            assignmentExpr = expressionFactory.compileExpression(ownerElement,
                    statement.getExpression(), parameters, ExtendedTypes.VOID, namespaceContext);
        }
    }

    @Override
    public void executeStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        final VariableContainer container = queryContext.getExtVariables();
        if (variable != null) {
            // Overwrites any earlier value of the variable in the shared container, so later
            // statements in the same run see the new value.
            container.setVariable(variable, assignmentExpr.evaluateExpression(container));
        } else {
            assignmentExpr.evaluateExpression(container);
        }
    }

    @Override
    public void prepareStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        // empty 
    }

    @Override
    public void releaseResources() {
        // empty
    }

}
