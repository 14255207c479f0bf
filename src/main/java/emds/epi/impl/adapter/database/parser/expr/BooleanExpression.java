/*
 * Joins two sub-expressions with "and" or "or" for printing. It always counts as native through
 * its parent class, and local evaluation always throws.
 */
package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.Map;

public class BooleanExpression extends BinaryExpression {
	private int op;

	public BooleanExpression(Expression lhs, int op , Expression rhs)  {
		super(lhs,rhs);
		this.op = op;
	}

	public int getOp() {
		return op;
	}

	/**
	 * The codes follow Constants.OP_AND (0) and OP_OR (1); any other op prints as "Invalid".
	 */
	private String decodeOp() {
		switch(op) {
		case 0:
			return "and";
		case 1:
			return "or";
		default:
			return "Invalid";
		}
	}

	@Override
	public String toString() {
		return "("+lhs+" "+decodeOp()+" "+rhs+")";
	}

	@Override
	public Object evaluate(Row row, Map<String,Integer> posMap, Object[] params) throws SQLException {
		throw new SQLException("Failed to evaluate boolean expression internally ");
	}
}
