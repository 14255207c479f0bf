/*
 * A projection item that keeps its original SQL text together with the bound values it contains.
 * It always reports itself as native and prints its base text. evaluate always throws
 * SQLException, so it cannot be computed row by row. hasExcludedParameters tells whether any of
 * its bound positions is in the exclude set.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectExpression extends Expression
{
	private List<BoundValue> expressions = new ArrayList<BoundValue>();
	private String baseExpression = null;
	
	public ProjectExpression(List<BoundValue> expressions, String baseExpression)
	{
		this.expressions = expressions;
		this.baseExpression = baseExpression;
	}
	
	/**
	 * Checks each bound value's position against the set; returns false for an empty expression
	 * list.
	 */
	public boolean hasExcludedParameters(Set<Integer> exclude)
	{
		for (BoundValue bVal : expressions)
		{
			if (exclude.contains(bVal.getBoundPos()))
				return true;
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		return baseExpression;
	}
	
	@Override
	public boolean isNative(Set<Integer> exclude)
	{
		return true;
	}
	
	@Override
	public Object evaluate(Row row, Map<String, Integer> posMap, Object[] params) throws SQLException
	{
		throw new SQLException("Failed to evaluate the expression [" + baseExpression + "] internally ");
	}
	
}
