/*
 * Node-level mapping whose source and target are XML element definitions; subclasses provide both
 * ends and can build internal path expressions for source attributes. writeInfo extends the base
 * text with " from <source> to <target>".
 */
package emds.mapping;

import emds.mapping.expr.InternalPathExpression;
import emds.mapping.type.AttributeDef;
import emds.mapping.type.XMLElementDef;
import emds.ngraph.model.decl.GraphElementInterface;

public abstract class AbstractNodeMapping extends ContentMapping {
	
	public abstract InternalPathExpression buildPathExpression(AttributeDef sourcDef);
	@Override
	public abstract XMLElementDef getSource();
	@Override
	public abstract XMLElementDef getTarget();

	@Override
	public GraphElementInterface makeClone() {
		return null;
	}
	
	@Override
	public void writeInfo(StringBuilder builder) {
		// Both getSource and getTarget must return non-null here, because writeInfo is called on
		// each result.
		super.writeInfo(builder);
		XMLElementDef sourceDef = getSource();
		XMLElementDef targetDef = getTarget();
		builder.append(" from ");
		sourceDef.writeInfo(builder);
		builder.append(" to ");
		targetDef.writeInfo(builder);
	}
}
