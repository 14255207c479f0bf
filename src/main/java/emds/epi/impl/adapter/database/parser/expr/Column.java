/*
 * A column reference that prints as its name and reads its value from a row by name.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

public class Column extends Expression {
	private String column;

	public Column(String column) {
		this.column = column;
	}

	@Override
	public boolean isNative(Set<Integer> exclude) {
		return true;
	}

	@Override
	public String toString() {
		return column;
	}

	/**
	 * With posMap {"name"→3}, the value comes from row.columns[2]; an unknown name throws
	 * SQLException with state 42703.
	 */
	@Override
	public Object evaluate(Row row, Map<String,Integer> posMap, Object[] params) throws SQLException {
		Integer ipos = posMap.get(column);
		if (ipos == null) {
			throw new SQLException("unknown column " + column, "42703");
		}
		// column positions are 1-based
		return row.columns[ipos.intValue() - 1];
	}
}
