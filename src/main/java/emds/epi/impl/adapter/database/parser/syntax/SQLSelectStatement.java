/*
 * A select statement that can hold nested child selects, optional column definitions, an optional
 * optimizer hint and a target name. validate runs the parameter checks from SQLStatement first and
 * then validates the child list. Being a SQLSelectStatement is what lets its parameters use the
 * Join language in those checks.
 */
package emds.epi.impl.adapter.database.parser.syntax;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.process.NamespaceDeclaration;
import emds.epi.decl.server.message.OptimizerHint;
import emds.epi.impl.adapter.database.ColumnDefinition;
import emds.util.type.Parameter;

import java.util.List;
import java.util.Map;

public class SQLSelectStatement extends SQLStatement
{
	/**
	 * Starts empty; addChildStatement appends to it in call order.
	 */
	private StatementList<SQLSelectStatement> childStatements = new StatementList<SQLSelectStatement>();
	/**
	 * "ROW" is used as the target name unless setIntoName replaces it.
	 */
	private String intoName = "ROW"; 
	/**
	 * Null when the three-argument constructor is used.
	 */
	private List<ColumnDefinition> columnDefs;
	/**
	 * Null until setOptimizerHint is called.
	 */
	private OptimizerHint optimizerHint;
	
	public SQLSelectStatement(int column, int line, String sqlStatement)
	{
		super(column, line, sqlStatement);
	}

	public SQLSelectStatement(int column, int line, String sqlStatement, List<ColumnDefinition> columnDefs)
	{
		super(column, line, sqlStatement);
		this.columnDefs = columnDefs;
	}
	
	public List<ColumnDefinition> getColumnDefs()
	{
		return columnDefs;
	}
	
	
	public OptimizerHint getOptimizerHint()
	{
		return optimizerHint;
	}

	public void setOptimizerHint(OptimizerHint optimizerHint)
	{
		this.optimizerHint = optimizerHint;
	}

	public StatementList<SQLSelectStatement> getChildStatements()
	{
		return childStatements;
	}

	public void setIntoName(String intoName)
	{
		this.intoName = intoName;
	}

	public void addChildStatement(SQLSelectStatement stmt)
	{
		this.childStatements.add(stmt);
	}

	@Override
	public void validate(ScenarioElement element, Map<String, Parameter> properties, List<NamespaceDeclaration> namespaceContext)
			throws EpiBaseException
	{
		super.validate(element, properties, namespaceContext);
		childStatements.validate(element, properties, namespaceContext);
	}

	@Override
	public void printIt()
	{
	}
	
	public String getIntoName()
	{
		return intoName;
	}
	
}
