/*
 * A script statement that assigns an expression's result to a variable, or only evaluates it when
 * varname is null. validate takes the target's declared type from the properties map. It then gets
 * the validator for the expression's language from ParserFactory and checks the expression text
 * against that type. VOID is used as the type when there is no target.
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
import emds.util.type.BaseType;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

public class AssignmentStatement extends Statement
{
	Expression expression;
	String varname;

	public AssignmentStatement(int column, int line, Expression expression, String varname)
	{
		super(column, line);
		this.expression = expression;
		this.varname = varname;
	}

	@Override
	public void printIt()
	{
	}

	public Expression getExpression()
	{
		return expression;
	}

	public String getVarName()
	{
		return varname;
	}

	@Override
	public String toString()
	{
		return varname + " = " + expression.getExpression();
	}

	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties,
			List<NamespaceDeclaration> namespaceContext) throws EpiBaseException
	{
		BaseType typForValidation;
		// A null varname means no target, so no declaration lookup is made.
		if (varname != null)
		{
			// An undeclared target is reported with the statement's line and column and is thrown
			// before the try block, so its message is not passed through wrapException.
			if (!properties.containsKey(varname))
				throw new ConfigurationException("Error in line " + getLine() + " column: " + getColumn() + "\nVariable " + varname
						+ " is not declared");

			typForValidation = properties.get(varname).getType();
		}
		else
			typForValidation = ExtendedTypes.VOID;

		try
		{
			ParserFactory factory = ParserFactory.getInstance();
			ExpressionValidator validator = factory.getValidator(expression.getLanguage());

			validator.validate(element, expression.getExpression(), properties, typForValidation, namespaceContext);
		}
		catch (Exception e)
		{
			throw new ConfigurationException(wrapException(e.getMessage()), e);
		}
	}
}
