/*
 * A "?" placeholder, stored by its position among the statement's parameters.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class BoundValue extends Expression {
	/**
	 * Used both as a key in the exclusion set and as an index into params.
	 */
	int boundPos;

	public BoundValue(int boundPos) {
		this.boundPos = boundPos;
	}

	@Override
	public String toString() {
		return "?";
	}

	public int getBoundPos() {
		return boundPos;
	}

	/**
	 * Excluded positions must be checked locally, so this is false for them and true for all
	 * others.
	 */
	@Override
	public boolean isNative(Set<Integer> exclude) {
		return !exclude.contains(boundPos);
	}

	/**
	 * boundPos is used as a direct array index; a position at or beyond params.length throws.
	 */
	@Override
	public Object evaluate(Row row, Map<String,Integer> posMap, Object[] params) throws SQLException {
		return params[boundPos];
	}
}
