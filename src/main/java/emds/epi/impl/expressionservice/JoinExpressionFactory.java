package emds.epi.impl.expressionservice;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.expression.ExpressionEvaluator;
import emds.epi.decl.server.expression.ExpressionFactory;
import emds.epi.decl.server.message.JoinColumn;
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;

/**
 * The "Join" expression factory of the database scripts: the expression names a column of the parent row; its
 * evaluator yields that {@link JoinColumn}, whose value the select statement reads from the parent result set.
 */
public class JoinExpressionFactory implements ExpressionFactory
{
    /** Name of the language. */
    public static final String JOIN = "Join";

    public ExpressionEvaluator compileExpression(ScenarioElement ownerElement, String expression,
        List<Parameter> properties, BaseType returnType, List<NamespaceDeclaration> namespaceTable)
    {
        final JoinColumn column = new JoinColumn(expression.trim());
        return data -> column;
    }
}
