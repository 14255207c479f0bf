/*
 * Chooses between two optional nested statement lists by evaluating a condition compiled as
 * BOOLEAN against the external variables. Either branch may be absent, in which case its
 * execution, preparation and release are skipped. Preparation and release reach both branches
 * regardless of the condition, because which branch runs is only known at execution time.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.impl.adapter.database.parser.syntax.IfStatement;
import emds.util.type.Parameter;
import emds.util.type.SimpleTypes;

import java.sql.SQLException;
import java.util.List;

public class InterpretedIfStatement implements InterpretedStatement {

    ExpressionEvaluator condition;
    InterpretedStatementList positive;
    InterpretedStatementList elsepart;

    public InterpretedIfStatement(final ScenarioElement ownerElement, final IfStatement ifStatement,
            final List<Parameter> paramters, final List<NamespaceDeclaration> namespaceContext)
            throws EpiBaseException {
        final ExpressionEvaluatorService expressionFactory = ServiceRegistry
                .getServiceInstance("ExpressionEvaluatorService",
                        ExpressionEvaluatorService.class);
        // The condition is compiled once here and re-evaluated on each executeStatement, so
        // changes to the variables between executions can change the branch taken.
        this.condition = expressionFactory.compileExpression(ownerElement,
                ifStatement.getCondition(), paramters, SimpleTypes.BOOLEAN, namespaceContext);
        
        if (ifStatement.getPositivePart() != null) {
            this.positive =
                new InterpretedStatementList(ownerElement, ifStatement.getPositivePart(), paramters, namespaceContext);
        }
        if (ifStatement.getElsePart() != null) {
            this.elsepart =
                new InterpretedStatementList(ownerElement, ifStatement.getElsePart(), paramters, namespaceContext);
        }
    }

    @Override
    public void executeStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        final Object objData = this.condition.evaluateExpression(queryContext.getExtVariables());
        // Anything but a Boolean, including null, counts as false; for example, a null result runs
        // elsepart if it is present.
        boolean bReturn = false;
        if (objData instanceof Boolean) {
            bReturn = (Boolean) objData;
        }
        if (bReturn) {
            if (this.positive != null) {
                this.positive.executeStatement(queryContext);
            }
        } else if (this.elsepart != null) {
            this.elsepart.executeStatement(queryContext);
        }
    }

    @Override
    public void prepareStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        // Both branches are prepared because either may run on any execution.
        if (this.positive != null) {
            this.positive.prepareStatement(queryContext);
        }
        if (this.elsepart != null) {
            this.elsepart.prepareStatement(queryContext);
        }
    }

    @Override
    public void releaseResources() {
        if (this.positive != null) {
            this.positive.releaseResources();
        }
        if (this.elsepart != null) {
            this.elsepart.releaseResources();
        }
    }
}
