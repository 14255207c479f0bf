/*
 * Loops over the nodes selected by an expression compiled to a node iterator, binding each node to
 * a named variable and running a nested statement list once per node. The loop variable lives in
 * the shared external variable container, so the body reads the current node from there. After the
 * loop, the variable still holds the last node. Preparation and release are delegated to the
 * nested list, which is prepared once and executed repeatedly.
 */
package emds.epi.impl.adapter.database.interpreter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionEvaluatorService;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.epi.impl.adapter.database.parser.syntax.IteratorStatement;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.Parameter;

import java.sql.SQLException;
import java.util.List;

public class InterpretedIterator implements InterpretedStatement {

    ExpressionEvaluator selectorExpression = null;
    InterpretedStatementList interpretedList = null;
    String variable = null;
    
    public InterpretedIterator(final ScenarioElement ownerElement, 
            final IteratorStatement iteratorStatement,
            final List<Parameter> paramters, 
            final List<NamespaceDeclaration> namespaceContext) throws EpiBaseException {
        
        final ExpressionEvaluatorService expressionFactory =
            (ExpressionEvaluatorService) ServiceRegistry.getServiceInstance("ExpressionEvaluatorService",
            ExpressionEvaluatorService.class);
        this.selectorExpression = expressionFactory.compileExpression(ownerElement,
                iteratorStatement.getXpathexpr(),
                paramters, ExtendedTypes.NODE_ITERATOR, namespaceContext);
        
        this.variable = iteratorStatement.getVarname();
        this.interpretedList = new InterpretedStatementList(ownerElement,
                iteratorStatement.getStatementList(), paramters, namespaceContext);
    }
    
    @Override
    public void executeStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        final VariableContainer extVar = queryContext.getExtVariables();
        // The expression is evaluated anew on each execution, so a change to the variables it
        // depends on changes the node set.
        final NodeIterator iterator =
            (NodeIterator) this.selectorExpression.evaluateExpression(extVar);
        try {
            // With no nodes, the body never runs and the variable is left unchanged.
            while (iterator.hasNext()) {
                final StructuredNode node = iterator.next();
                extVar.setVariable(this.variable, node);
                this.interpretedList.executeStatement(queryContext);
            }
            // Close is reached only after the loop finishes normally.
            iterator.close();
        } catch (final SQLException e) {
            throw e;
        } catch (final EpiBaseException e) {
            throw e;
        } catch (final Exception e) {
            throw new TechnicalException(e, true);
        }
    }

    @Override
    public void prepareStatement(final QueryContext queryContext) throws EpiBaseException, SQLException {
        this.interpretedList.prepareStatement(queryContext);
    }

    @Override
    public void releaseResources() {
        this.interpretedList.releaseResources();
    }
}
