/*
 * Graph edge that assigns the value of a source expression, or of a variable, to a target value
 * definition.
 */
package emds.mapping;

import emds.mapping.expr.Expression;
import emds.mapping.expr.InternalPathExpression;
import emds.mapping.expr.VisibleExpression;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.ValueDef;
import emds.ngraph.model.decl.MappingEdgeInterface;
import emds.ngraph.model.decl.NodeInterface;
import emds.ngraph.model.edges.EdgeModel;

import java.util.Set;
import java.util.logging.Logger;

public class Assignment extends EdgeModel implements MappingEdgeInterface {
	/** Der Logger. */
	protected static Logger logger = Logger.getLogger("emds.mapping");

	/**
	 * It may hold any Expression, but the graph only sees it through getSource when it is a
	 * VisibleExpression.
	 */
	protected Expression source; /* expression or variable */

	protected ValueDef target;

	public Assignment(Expression expr, ValueDef target) {
		this.source = expr;
		this.target = target;
	}

	public void getSourceAttributes(Set<AttributeDef> result) {
		source.getSourceAttributes(result);
	}

	public void setSourceExpression(Expression expr) {
		source = expr;
	}

	public Expression getSourceExpression() {
		return source;
	}

	/**
	 * Only an internal path expression can carry a filter; any other source reports none.
	 */
	public boolean hasFilter() {
		if (source instanceof InternalPathExpression) {
			InternalPathExpression pathExpr = (InternalPathExpression) source;
			return pathExpr.hasFilter();
		}
		return false;
	}

	@Override
	public final NodeInterface getSource() {
		// Returns null for sources that are not visible expressions, so graph code must allow for
		// a missing source node.
		if (source instanceof VisibleExpression) { // can be Variable
			return (VisibleExpression) source;
		}
		return null;
	}

	@Override
	public void setSource(NodeInterface model) {
		// A node that is not a visible expression is silently ignored, and the previous source
		// remains.
		if (model instanceof VisibleExpression) {
			source = (VisibleExpression) model;
		}
	}

	@Override
	public ValueDef getTarget() {
		return target;
	}

	@Override
	public void setTarget(NodeInterface model) {
		// The cast throws ClassCastException if the node is not a ValueDef.
		target = (ValueDef) model;
	}

	@Override
	public Assignment makeClone() {
		// The clone shares the same source expression and target objects; neither is copied.
		return new Assignment(source, target);
	}
}
