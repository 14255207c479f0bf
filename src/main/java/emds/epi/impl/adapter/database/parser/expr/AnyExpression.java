/*
 * Holds a piece of expression text that is only passed on to the database. It counts as native for
 * every exclusion set and cannot be evaluated locally.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class AnyExpression extends Expression {
	private String expression;

	public AnyExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return expression;
	}

	@Override
	public boolean isNative(Set<Integer> exclude) {
		return true;
	}

	/**
	 * Local evaluation always fails with an SQLException that names the text.
	 */
	@Override
	public Object evaluate(Row row, Map<String,Integer> posMap, Object[] params) throws SQLException {
		throw new SQLException("Failed to evaluate the expression ["+expression+"] internally ");
	}
}
