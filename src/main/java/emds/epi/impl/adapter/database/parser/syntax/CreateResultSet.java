/*
 * A statement that binds the result of one select statement to a variable. validate checks, in
 * order, that the variable is declared and that its declared type accepts RESULTSET. It then hands
 * validation to the select statement, which also covers that statement's parameters and child
 * selects. printIt forwards to the select statement.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.impl.adapter.database.ExtendedTypes;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

public class CreateResultSet extends Statement
{
	String variableName;
	SQLSelectStatement statement;

	public CreateResultSet(int column, int line, String variableName, SQLSelectStatement stmt)
	{
		super(column, line);
		this.variableName = variableName;
		this.statement = stmt;
	}
	

	public String getVariableName()
	{
		return variableName;
	}
	
	public SQLSelectStatement getStatement()
	{
		return statement;
	}	
	
	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		// These checks build their messages through wrapException and are thrown before the select
		// statement is looked at.
		if (!properties.containsKey(variableName))
			throw new ConfigurationException(wrapException("Variable " + variableName + " is not declared"));
		
		Parameter property = properties.get(variableName);
		if (!property.getType().isAssignableFrom(ExtendedTypes.RESULTSET))
			throw new ConfigurationException(wrapException("Variable " + variableName + " has the wrong type. ResultSet is required here"));

		// Validates the select's parameters and then its child statements.
		statement.validate(element, properties, namespaceContext);		
	}
	

	@Override
	public void printIt()
	{
		statement.printIt();
	}
}
