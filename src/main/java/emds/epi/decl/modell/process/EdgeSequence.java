package emds.epi.decl.modell.process;

import java.util.List;

/**
 * An edge in the process diagram.
 * <p>
 * Note that information doesn't flow along an EdgeSequence. It just defines
 * the order of the execution across the diagram.
 */
public class EdgeSequence extends Edge {
	private Expression expression;
	protected List<Assignment> assignments = null;
	private BentStyle bentStyle;
	private boolean defaultEdge;

	public EdgeSequence(int id) {
		super(id);
		// Default drawing style for edges created without endpoints.
		bentStyle = BentStyle.STRAIGHT;
	}

	public EdgeSequence(int id, FlowObject source, FlowObject target) {
		super(id, source, target);
	}

	@Override
	public EdgeSequence clone() {
		EdgeSequence rc = (EdgeSequence) super.clone();

		if (expression != null) {
			// Builds a new Expression from the text and language, so the clone's condition is a
			// separate object.
			rc.setCondition(expression.getExpression(), expression.getLanguage());
		}

		return rc;
	}

	/**
	 * @return the bentStyle
	 */
	public BentStyle getBentStyle() {
		return bentStyle;
	}

	/**
	 * Set new style to the passed parameter.
	 * 
	 * @param newStyle
	 *            The new style for drawing the edge
	 */
	public void setBentStyle(BentStyle newStyle) {
		this.bentStyle = newStyle;
	}

	/**
	 * Returns the script element used as condition for traversing the edge.
	 * 
	 * @return the Boolean expression that determines whether the edge is
	 *         traversed.
	 */
	public Expression getCondition() {
		return expression;
	}

	/**
	 * Set the condition for traversing the edge.
	 * 
	 * @param condition
	 *            the flowing condition to set
	 */
	public void setCondition(String condition, String language) {
		expression = new Expression(condition, language);
	}

	/**
	 * Set the condition for traversing the edge.
	 * 
	 * @param condition
	 *            the flowing condition to set
	 */
	public void setCondition(Expression condition) {
		// Stored as given. clone skips a null condition.
		expression = condition;
	}

	public boolean isDefaultEdge() {
		return defaultEdge;
	}

	public void setDefaultEdge(boolean defaultEdge) {
		this.defaultEdge = defaultEdge;
	}
}
