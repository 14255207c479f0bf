/*
 * Holds one immutable comparison of a named field against a string value, with two flags derived
 * from the operator text.
 */
package emds.epi.decl.server.message;

public class ComparePredicate implements SearchPredicate {

	private final String name;

	private final String value;

	private final String operator;

	private final boolean compEqual;

	private final boolean lower;

	public ComparePredicate(String name, String operator, String value) {
		super();
		this.name = name;
		this.value = value;
		this.operator = operator;
		// For example, "<=" sets both flags, ">" sets neither, and "=" sets only compEqual.
		compEqual = operator.contains("=");
		lower = operator.contains("<");
	}

	public String toString() {
		// Renders e.g. age >= '5': the value is quoted, the name is not.
		return name + ' ' + operator + " \'" + value + '\'';
	}

	public final String getName() {
		return name;
	}

	public final String getOperator() {
		return operator;
	}

	public final String getValue() {
		return value;
	}

	public final boolean coversEqual() {
		return compEqual;
	}

	public final boolean isLower() {
		return lower;
	}
}
