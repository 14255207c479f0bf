package emds.epi.impl.adapter.database.parser.expr;

import emds.epi.impl.adapter.database.interpreter.optimize.Row;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

/**
 * Node of a parsed where clause. Each node is either sent to the database (isNative) or evaluated
 * locally per row, with posMap giving 1-based column positions and params indexed by bound
 * position.
 */
public abstract class Expression {
	/**
	 * @return true, if this expression is passed to the underlying database. False, if it is applied locally.
	 * The value is needed to decide how expression are created when a join involves multple locations for values.
	 *
	 * A
	 * <pre>
	 * x,y,z.k join b select x,y,z,r,s,t
	 * where x between 100 and 200
	 * and z like `'%ABC'
	 * and r in (`u','i','o','p')
	 * and k = ?
	 * and y = b.mnpr
	 * </pre>
	 * @param exclude positions to be excluded as not returning a database native expression (bound parameter)
	 */
	public abstract boolean isNative(Set<Integer> exclude);

	/**
	 * evaluates a single record (arrays of values) and returns the logical result
	 */
	public abstract Object evaluate(Row row,Map<String,Integer> posMap,Object[] params) throws SQLException;
}
