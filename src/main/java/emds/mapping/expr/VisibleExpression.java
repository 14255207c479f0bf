/*
 * Expressions that are also graph nodes, adding a display name and access to their incoming
 * argument assignments and to the targets those assignments feed.
 */
package emds.mapping.expr;

import emds.mapping.Assignment;
import emds.mapping.type.ValueDef;
import emds.ngraph.model.decl.NodeInterface;

import java.util.Collection;

public interface VisibleExpression extends Expression, NodeInterface
{
   public String getDisplayName();
   
   public ValueDef getTargetOfArgument(Expression sourceExpr);
   
   public Collection<Assignment> getArgumentAssignments();
   
   public void logArgumentAssignments();
}
