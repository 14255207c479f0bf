/*
 * Assigns one expression's value to one variable. `perform` evaluates the expression against the
 * source and context, then stores the result through the variable reference in that same context.
 * `init` prepares only the variable reference, and the reported source attributes are exactly
 * those the expression reads.
 */
package emds.mapping.script;

import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.data.StructuredContent;
import emds.mapping.expr.Expression;
import emds.mapping.expr.MappingContext;
import emds.mapping.expr.VariableReference;
import emds.mapping.type.AttributeDef;

import java.util.Set;

public class VarAssignment extends emds.mapping.script.Statement
{
	private VariableReference var;
	private Expression expr;
	
	public VarAssignment( VariableReference var, Expression expr)
	{
		this.var = var;
		this.expr = expr;
	}
	
	@Override
	public String getHumanReadableInfo()
	{
		return "$" + var + " = " + expr.getHumanReadableInfo();
	}
	
	public VariableReference getVar() {
		return var;
	}
	
	@Override
	public void init( Class<MappingContext> contextCls) throws Exception
	{
		var.init( contextCls);
	}
	
	public Expression getExpr()
	{
		return expr;
	}
	
	public void perform( StructuredContent source, MessageConstructor constructor, MappingContext context) throws Exception
	{
		Object value = expr.evalToValue( source, context);
		// The expression is evaluated before the store, so an expression that reads the same
		// variable sees its previous value.
		var.setValue(context, value);
	}
	
	public void getSourceAttributes( Set<AttributeDef> result)
	{
		expr.getSourceAttributes(result);
	}
}
