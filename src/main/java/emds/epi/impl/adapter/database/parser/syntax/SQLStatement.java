/*
 * Builds the text of an SQL statement from a leading keyword plus a later suffix, and collects the
 * parameter expressions bound to it. The prefix "call" starts a JDBC escape "{call" that addSuffix
 * closes with " }". "execsql" starts from empty text, and any other prefix is kept as the start of
 * the statement. validate checks each parameter with the validator for its language.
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
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SQLStatement extends Statement
{
	/**
	 * Parameters are kept in the order they were added; addParameters appends a whole list after
	 * any existing ones.
	 */
	private List<Expression> parameterList = new ArrayList<Expression>();
	protected String sqlStatement;
	private boolean isCallProcedure = false;

	public SQLStatement(int column, int line, String sqlPrefix)
	{
		super(column, line);
		// The prefix is matched exactly and case-sensitively, and a null prefix throws here.
		if (sqlPrefix.equals("call"))
		{
			isCallProcedure = true;
			sqlStatement = "{call"; // prepare a 'callable statement'
		}
		else if (sqlPrefix.equals("execsql"))
		{
			sqlStatement = "";
		}
		else
			sqlStatement = sqlPrefix;
	}

	public void addParameters(List<Expression> parameterList)
	{
		this.parameterList.addAll(parameterList);
	}	
	
	public void addParameter(Expression parameter)
	{
		this.parameterList.add(parameter);
	}

	public void addSuffix(String suffix)
	{
		// Example: prefix "call" with suffix " proc(?)" gives "{call proc(?) }", while prefix
		// "select" with suffix " * from t" gives "select * from t".
		if (isCallProcedure)
			sqlStatement = sqlStatement + suffix + " }";
		else
			sqlStatement = sqlStatement + suffix;
	}

	@Override
	public void printIt()
	{
	}

	public List<Expression> getParameterList()
	{
		return parameterList;
	}

	public String getSqlStatement()
	{
		return sqlStatement;
	}

	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		ParserFactory factory = ParserFactory.getInstance();
		try
		{
			for (Expression expression : parameterList)
			{
				// Join-language parameters are not passed to any validator. They are allowed only
				// in select statements, and the exception thrown otherwise is caught below and
				// rewrapped.
				if (expression.getLanguage().equals("Join"))
				{
					if (!(this instanceof SQLSelectStatement))
						throw new ConfigurationException("Join operator is only allowed in select statements");
					continue;
				}

				ExpressionValidator validator = factory.getValidator(expression.getLanguage());
				// XPATH parameters, matched case-insensitively, must yield STRING; parameters in
				// any other language are checked against ANY.
				validator.validate(element, expression.getExpression(), properties, expression.getLanguage().equalsIgnoreCase(
						"XPATH") ? SimpleTypes.STRING : ExtendedTypes.ANY, namespaceContext);

			}

		}
		catch (Exception e)
		{
			// Any validation failure becomes a ConfigurationException with the wrapped message and
			// without the original cause.
			throw new ConfigurationException(wrapException(e.getMessage()));
		}
	}

}
