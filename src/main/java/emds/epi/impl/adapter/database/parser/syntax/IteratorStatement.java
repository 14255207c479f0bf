/*
 * A loop statement built from an expression that yields nodes, a loop variable and a body
 * statement list. validate requires the variable to be declared with a type that accepts NODE. It
 * then checks the expression against NODE_ITERATOR with the validator for its language, and after
 * that validates the body.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.Expression;
import emds.epi.decl.modell.process.ExpressionValidator;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.modell.process.ParserFactory;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

public class IteratorStatement extends Statement
{
	Expression xpathexpr;
	String varname;
	StatementList<?> statementList;

	public IteratorStatement(int column, int line, Expression xpathexpr, String varname, StatementList<?> statementList)
	{
		super(column, line);
		this.xpathexpr = xpathexpr;
		this.varname = varname;
		this.statementList = statementList;
	}

	@Override
	public void printIt()
	{
	}

	public StatementList<?> getStatementList()
	{
		return statementList;
	}

	public Expression getXpathexpr()
	{
		return xpathexpr;
	}

	public String getVarname()
	{
		return varname;
	}

	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		// The declaration and type checks sit before the try block. Their messages carry the line
		// and column directly and are not passed through wrapException.
		if (!properties.containsKey(varname))
			throw new ConfigurationException("Error in line " + getLine() + " column: " + getColumn() + "\nVariable " + varname
					+ " is not declared");

		Parameter property = properties.get(varname);
		// The loop variable must accept NODE, the element type matching the NODE_ITERATOR the
		// expression is validated against.
		if (!property.getType().isAssignableFrom(ExtendedTypes.NODE))
			throw new ConfigurationException("Error in line " + getLine() + " column: " + getColumn() + "\nVariable " + varname
					+ " has the wrong type. NODE is required here");

		try
		{
			ParserFactory factory = ParserFactory.getInstance();
			ExpressionValidator validator = factory.getValidator(xpathexpr.getLanguage());

			validator.validate(element, xpathexpr.getExpression(), properties, ExtendedTypes.NODE_ITERATOR, namespaceContext);

			// The body is validated after the expression, and its failures are caught below as
			// well.
			statementList.validate(element, properties, namespaceContext);
		}
		catch (Exception e)
		{
			// Any failure in expression or body validation becomes a ConfigurationException
			// carrying only the wrapped message, without the cause.
			throw new ConfigurationException(wrapException(e.getMessage()));
		}
	}

}
