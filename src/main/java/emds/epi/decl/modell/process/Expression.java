/*
 * Holds an immutable pair of expression text and language name. Two instances are equal only when
 * both strings match and both objects are exactly of class Expression, not a subclass. toString
 * renders the language followed by the expression in parentheses; for example, language xpath with
 * text a/b gives xpath(a/b).
 */
package emds.epi.decl.modell.process;

/**
 * Represents an expression along with its implementing language
 */
public class Expression {

	private final String expression;
	private final String implementingLanguage;

	public Expression(String expression, String implementingLanguage) {
		super();
		this.expression = expression;
		this.implementingLanguage = implementingLanguage;
	}

	public String getExpression() {
		return expression;
	}

	public String getLanguage() {
		return implementingLanguage;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != Expression.class) {
			return false;
		}
		Expression other = (Expression) obj;
		return expression.equals(other.expression) && implementingLanguage.equals(other.implementingLanguage);
	}

	@Override
	public String toString() {
		return implementingLanguage + "(" + expression + ")";
	}
}
