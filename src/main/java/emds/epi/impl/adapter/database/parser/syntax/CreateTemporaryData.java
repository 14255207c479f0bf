/*
 * Base class for statements that fill a named variable from a list of select statements.
 * Subclasses read variableName and statementList directly. Its validate checks only the statement
 * list. The subclasses shown check the variable's declaration and type before calling it.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

public class CreateTemporaryData extends Statement
{
	String variableName;
	StatementList<SQLSelectStatement> statementList;

	
	public CreateTemporaryData(int column, int line, String variableName, StatementList<SQLSelectStatement> statementList)
	{
		super(column, line);
		this.variableName = variableName;
		this.statementList = statementList;
	}
	
	@Override
	public void printIt()
	{
		statementList.printIt();
	}
	
	public String getVariableName()
	{
		return variableName;
	}
	public StatementList<SQLSelectStatement> getStatementList()
	{
		return statementList;
	}
	
	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		// No check of variableName is made here; that is left to the subclass before it calls this
		// method.
		statementList.validate(element, properties, namespaceContext);
	}
}
