/*
 * Holds the parts of a parsed select statement and splits its where condition by the caller's
 * exclude set. The where condition is an expression tree, and only its top chain of AND nodes is
 * walked. getNativeWherePart renders the parts that report isNative(exclude) as text joined by "
 * and ". getLocalExpression returns the comparisons that do not report native. getBoundParameter
 * searches the whole tree for a bound value compared with a named column.
 */
package emds.epi.impl.adapter.database.parser.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ParsedSelectStatement
{
	/**
	 * Starts as an empty list, so getProjection yields an empty string until a list is set.
	 */
	private List<ProjectExpression> projectExpression = new ArrayList<ProjectExpression>();
	private Expression whereCondition;
	private String fromPart;
	private String orderBy;

	public void setProjectExpression(List<ProjectExpression> projectExpression)
	{
		this.projectExpression = projectExpression;
	}

	public Expression getWhereCondition()
	{
		return whereCondition;
	}

	public void setWhereCondition(Expression whereCondition)
	{
		this.whereCondition = whereCondition;
	}

	/**
	 * A null where condition, or one that is not an AND or a comparison, gives an empty list.
	 */
	public List<CompareExpression> getLocalExpression(Set<Integer> exclude)
	{
		List<CompareExpression> result = new ArrayList<CompareExpression>();
		findLocalConditions(exclude, whereCondition, result);
		return result;
	}

	private void findLocalConditions(Set<Integer> exclude, Expression expr, List<CompareExpression> result)
	{
		// Only AND nodes are descended. A non-native OR or other node is in neither this list nor
		// the native where part.
		if (expr instanceof BooleanExpression && ((BooleanExpression)expr).getOp() == Constants.OP_AND)
		{
			BooleanExpression boolExpr = (BooleanExpression)expr;
			findLocalConditions(exclude, boolExpr.getLhs(), result);
			findLocalConditions(exclude, boolExpr.getRhs(), result);
		}
		else if (expr instanceof CompareExpression)
		{
			if (!expr.isNative(exclude)) result.add((CompareExpression)expr);
		}
	}

	public String getNativeWherePart(Set<Integer> exclude)
	{
		// This guard is needed because prepareWhereCondition calls isNative on its expression
		// without a null check.
		if (whereCondition == null)
			return null;

		StringBuilder result = new StringBuilder();
		prepareWhereCondition(exclude, whereCondition, result);
		String str = result.toString().trim();

		// An empty rendering becomes null, so callers get null both for no condition and for no
		// native part.
		return str.length() > 0 ? str : null;
	}

	/**
	 * Finds the bound value that is compared with the given column in the where condition,
	 * on either side of the comparison.
	 */
	public BoundValue getBoundParameter(String column)
	{
		return findBoundParameter(whereCondition, column);
	}

	/**
	 * Searches depth-first, left side before right, through AND and other boolean nodes alike, and
	 * returns the first match.
	 */
	private BoundValue findBoundParameter(Expression expr, String column)
	{
		BoundValue result;
		if (expr instanceof CompareExpression)
		{
			CompareExpression comExpr = (CompareExpression)expr;
			if ( (comExpr.getLhs() instanceof BoundValue) && (comExpr.getRhs() instanceof Column) )
			{
				// Columns are matched by their toString text, so the given name must be spelled
				// exactly as the column renders.
				String rhs = comExpr.getRhs().toString();
				if (rhs.equals(column))
					return (BoundValue)comExpr.getLhs();
			}
			else if ( (comExpr.getRhs() instanceof BoundValue) && (comExpr.getLhs() instanceof Column))
			{
				String lhs = comExpr.getLhs().toString();
				if (lhs.equals(column))
					return (BoundValue)comExpr.getRhs();
			}
		}
		else if (expr instanceof BooleanExpression)
		{
			BooleanExpression boolExpr = (BooleanExpression)expr;
			result = findBoundParameter(boolExpr.getLhs(), column);
			if (result != null)
				return result;
			
			result = findBoundParameter(boolExpr.getRhs(), column);
			if (result != null)
				return result;
		}
		
		return null;
	}
	
	private void prepareWhereCondition(Set<Integer> exclude, Expression expr, StringBuilder builder)
	{
		// A native subtree is appended whole as its own text, even when it is an AND, without
		// descending into it.
		if (expr.isNative(exclude))
		{
			builder.append(expr);
		}
		else if (expr instanceof BooleanExpression && ((BooleanExpression)expr).getOp() == Constants.OP_AND)
		{
			BooleanExpression boolExpr = (BooleanExpression)expr;
			StringBuilder boolBuilderLhs = new StringBuilder();
			StringBuilder boolBuilderRhs = new StringBuilder(); 
			prepareWhereCondition(exclude, boolExpr.getLhs(), boolBuilderLhs);
			prepareWhereCondition(exclude, boolExpr.getRhs(), boolBuilderRhs);

			if (boolBuilderLhs.length() > 0)
				builder.append(boolBuilderLhs);
			
			// The separator is added only when both sides produced text. For example, with "a = 1"
			// on the left and a non-native right side, the result is just "a = 1".
			if (boolBuilderRhs.length() > 0 && boolBuilderLhs.length() > 0)
				builder.append(" and ");
			
			if (boolBuilderRhs.length() > 0)
				builder.append(boolBuilderRhs);
		}

	}

	public String getProjection()
	{
		StringBuilder builder = new StringBuilder();
		boolean wantSep = false;
		for (Expression expr : projectExpression)
		{
			// Items are joined by a bare comma with no space.
			if (wantSep)
				builder.append(',');
				
			builder.append(expr.toString());
			wantSep = true;
		}
		return builder.toString();
	}

	public String getFromPart()
	{
		return fromPart;
	}

	public void setFromPart(String fromPart)
	{
		this.fromPart = fromPart;
	}

	/** The order by list of the statement, null if it has none. */
	public String getOrderBy()
	{
		return orderBy;
	}

	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}

	public List<ProjectExpression> getProjectExpression()
	{
		return projectExpression;
	}

	@Override
	public String toString()
	{
		return projectExpression + " from " + fromPart + " where " + whereCondition;
	}
}
