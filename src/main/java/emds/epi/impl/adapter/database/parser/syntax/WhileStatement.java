/*
 * Represents a parsed while loop made of a condition expression and a body of statements.
 * Validation first checks the condition with the validator registered for the expression's
 * language, requiring a boolean result. It then validates the body with the same properties and
 * namespaces.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.ExpressionValidator;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ParserFactory;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.List;
import java.util.Map;

public class WhileStatement extends Statement {
	
	Expression expression;	
	StatementList<?> statementList;	

	public WhileStatement(int column, int line, Expression expression, StatementList<?> statementList) {
		super(column, line);
		this.expression = expression;
		this.statementList = statementList;
	}
	
	@Override
	public void printIt() {
	}
		
	public Expression getExpression() {
		return expression;
	}

	public StatementList<?> getStatements() {
		return statementList;
	}
	
	@Override
	public void validate ( ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext ) throws EpiBaseException {
			
		// Any failure while getting or running the validator, runtime exceptions included, is
		// rethrown as a ConfigurationException whose text wrapException prefixes with this
		// statement's line.
		try {
			ParserFactory factory = ParserFactory.getInstance();
			ExpressionValidator validator = factory.getValidator(expression.getLanguage());
			validator.validate(element, expression.getExpression(), properties, PropertyTypes.BOOLEAN, namespaceContext);
		} catch ( Exception e ) {
			throw new ConfigurationException(wrapException(e.getMessage()));
		}
		
		// The body is checked only when the condition passed, because a failure above throws
		// before this line.
		statementList.validate(element, properties, namespaceContext);
	}
	
}
