/*
 * A constant in an expression that prints as its source text and evaluates to a value given when
 * it is built.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class Literal extends Expression {
	private String literal;
	/**
	 * Given separately from the text, so the printed form and the value used in comparisons can
	 * differ.
	 */
	private Object litValue;

	public Literal(String literal,Object litValue) {
		this.literal = literal;
		this.litValue = litValue;
	}

	@Override
	public boolean isNative(Set<Integer> exclude) {
		return true;
	}


	@Override
	public String toString() {
		return literal;
	}


	/**
	 * The row, positions and parameters are not used; every row gets the same value.
	 */
	@Override
	public Object evaluate(Row row, Map<String,Integer> posMap, Object[] params) throws SQLException {
		return litValue;
	}
}
