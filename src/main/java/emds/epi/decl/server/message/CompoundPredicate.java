/*
 * Joins two search predicates with an operator string into a tree; toString renders it infix by
 * recursing into each side.
 */
package emds.epi.decl.server.message;

public class CompoundPredicate implements SearchPredicate {

	/**
	 * The constructor accepts any operator string; this is the only one named here.
	 */
	public static String AND = "and";

	public CompoundPredicate(SearchPredicate lhs, String op, SearchPredicate rhs) {
		super();
		this.lhs = lhs;
		this.rhs = rhs;
		this.op = op;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(lhs);
		builder.append(' ');
		builder.append(op);
		builder.append(' ');
		builder.append(rhs);
		return builder.toString();
	}

	public SearchPredicate getLhs() {
		return lhs;
	}

	public SearchPredicate getRhs() {
		return rhs;
	}

	public String getOperator() {
		return op;
	}

	private SearchPredicate lhs;

	private SearchPredicate rhs;

	private String op;


}
