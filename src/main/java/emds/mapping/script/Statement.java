/*
 * Base for script statements that serve as `SubMapping` entries. Subclasses implement `init` with
 * the context class and `perform` against a source, a constructor and a context, while
 * `getPosition` is fixed at -1 for every statement.
 */
package emds.mapping.script;

import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.SubMapping;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.MappingContext;

public abstract class Statement implements SubMapping {
	
	public abstract void init( Class<MappingContext> contextCls) throws Exception;
	public abstract void perform (StructuredContent source, MessageConstructor constructor, MappingContext context) throws Exception;

	// @see SubMapping#getPosition()
	@Override
	public final int getPosition()
	{
		return -1; // statements do not have a position
	}
	
}
