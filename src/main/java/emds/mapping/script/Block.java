/*
 * Holds an ordered list of statements and runs them as one. `init`, `perform` and
 * `getSourceAttributes` each pass the call on to every contained statement in the order they were
 * added. The readable form puts each statement's text, followed by "; ", inside braces.
 */
package emds.mapping.script;

import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.MappingContext;
import emds.mapping.type.AttributeDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Block extends Statement
{
	/**
	 * The order in which statements are added is the order `init` and `perform` run them.
	 */
	private List<Statement> statements = new ArrayList<Statement>(8);
	
	
	public String getHumanReadableInfo()
	{
		StringBuilder builder = new StringBuilder();
		builder.append('{');
		for ( Statement statement : statements)
		{
			builder.append(statement.getHumanReadableInfo());
			builder.append("; ");
		}
		builder.append('}');
		
		return builder.toString();
	}
	
	public void add(Statement statement)
	{
		statements.add(statement);
	}
	
	public void init( Class<MappingContext> contextCls) throws Exception
	{
		for (Statement statement : statements)
		{
			statement.init(contextCls);
		}
	}
	
	public void perform(StructuredContent parentSource, MessageConstructor constructor, MappingContext context)  throws Exception
	{
		for (Statement statement : statements)
		{
			// Every statement gets the same context, so a value one statement stores there is
			// visible to the statements after it.
			statement.perform(parentSource, constructor, context);
		}
	}
	
	@Override
	public void getSourceAttributes(Set<AttributeDef> result)
	{
		for (Statement statement : statements)
		{
			statement.getSourceAttributes(result);
		}
	}
	
}
