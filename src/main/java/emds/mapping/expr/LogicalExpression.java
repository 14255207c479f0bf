/*
 * A boolean and/or of two subexpressions, chosen by isAndExpr. Evaluation runs left to right and
 * short-circuits, and a null left operand counts as false. Source attributes are collected from
 * both operands.
 */
package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;

import java.util.Set;

public class LogicalExpression extends BooleanExpression
{

    private Expression left;
    private Expression right;
    private boolean isAndExpr;

    public LogicalExpression(Expression left,boolean isAndExpr,Expression right) {
        this.left = left;
        this.isAndExpr = isAndExpr;
        this.right = right;
    }
    
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder(60);
        builder.append(left);
        builder.append((isAndExpr)? " and ": " or ");
        builder.append(right);
        return builder.toString();
    }

    @Override
    public String getHumanReadableInfo()
    {
        return  left.getHumanReadableInfo() +
                ((isAndExpr)? " and ": " or ") +
                right.getHumanReadableInfo();
    }

    @Override
    public Object evalToValue(StructuredContent source,MappingContext context) throws Exception
    {
        // The left operand must evaluate to a Boolean or null; any other value fails the cast.
        Boolean leftVal = (Boolean) left.evalToValue(source,context);
        if (isAndExpr)
        {   // and short-circuit evaluation
            // For and, a null or false left operand returns FALSE without evaluating the right
            // one. Otherwise the right operand's result is returned unchanged, which may be null.
            if ((leftVal == null) || (leftVal.booleanValue() == false))
                    return Boolean.FALSE;
            else
                return (Boolean) right.evalToValue(source,context);
        }
        else  // or logic
        {   // or short-circuit evaluation
            // For or, only a true left operand short-circuits. A null or false left operand falls
            // through to the right operand's result.
            if ((leftVal != null) && leftVal.booleanValue())
                    return Boolean.TRUE;
            else
                return (Boolean) right.evalToValue(source,context);            
        }
    }
    
    @Override
    public void getSourceAttributes(Set<AttributeDef> result)
    {
        // Both operands are visited regardless of how evaluation would short-circuit.
        left.getSourceAttributes(result);
        right.getSourceAttributes(result);
    }

}
