/*
 * Compares the values of two subexpressions for equality or inequality, evaluating both against
 * the same source content and mapping context. String, numeric and other values are compared by
 * different rules, and the result is a Boolean. The textual forms join both operands around " = "
 * or " != ", and source attributes are gathered from both operands.
 */
package emds.mapping.expr;

import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;

import java.util.Set;

public class EqualityExpression extends BooleanExpression {
    private Expression left, right;
    /**
     * When true, the comparison result is inverted, turning equality into inequality.
     */
    boolean isNot;
    
    public EqualityExpression(Expression left, boolean isNot, Expression right) {
        this.left =left;
        this.isNot = isNot;
        this.right = right;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(60);
        builder.append(left);
        builder.append(isNot?" != ":" = ");
        builder.append(right);
        return builder.toString();
    }

    @Override
    public String getHumanReadableInfo() {
        return left.getHumanReadableInfo()+(isNot?" != ":" = ")+right.getHumanReadableInfo();
    }

    
    @Override
    public Object evalToValue(StructuredContent source, MappingContext cleanup) throws Exception {
        Object leftValue = left.evalToValue(source, cleanup);
        Object rightValue = right.evalToValue(source, cleanup);
        
        // A null operand on either side yields false, for " != " as well as for " = ".
        if(leftValue != null && rightValue != null) {
            boolean isEqual = false;
            
            // Once either side is a String, the other side is compared through its toString, so
            // "5" and Integer 5 are equal.
            if(leftValue instanceof String) {
                isEqual = (leftValue.equals(rightValue.toString()));
            }
            else if(rightValue instanceof String) {
                isEqual = (rightValue.equals(leftValue.toString()));
            }
            else if(leftValue instanceof Number) {
                // Numbers are compared as doubles, so Integer 5 and Double 5.0 are equal; a Number
                // against a value that is neither a String nor a Number stays unequal.
                if(rightValue instanceof Number) {
                    double leftDouble = ((Number) leftValue).doubleValue();
                    double rightDouble = ((Number) rightValue).doubleValue();
                    isEqual = (leftDouble == rightDouble);
                }
            }           
            else if (rightValue instanceof Number) {
                if (leftValue instanceof Number) {
                    double rightDouble = ((Number) rightValue).doubleValue();
                    double leftDouble = ((Number) leftValue).doubleValue();
                    isEqual = (leftDouble == rightDouble);
                }
            }
            else {
                // Other value pairs fall back to the left value's own equals.
                isEqual = leftValue.equals(rightValue);
            }
            return isNot?!isEqual:isEqual;
        }
        else return false;
    }

    
    @Override
    public void getSourceAttributes(Set<AttributeDef> result) {
        left.getSourceAttributes(result);
        right.getSourceAttributes(result);
    }

}
