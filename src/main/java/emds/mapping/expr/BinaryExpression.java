/*
 * Evaluates one arithmetic operator over two numeric subexpressions. The declared type picks
 * integer or floating-point arithmetic, while getType reports DOUBLE for division and remainder,
 * because those results are double in both branches.
 */
package emds.mapping.expr;

import emds.mapping.MappingEncoder;
import emds.mapping.data.StructuredContent;
import emds.mapping.type.AttributeDef;
import emds.util.type.ArgumentType;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.Set;

import javax.xml.stream.XMLStreamException;

public class BinaryExpression implements Expression
{
    private Expression left;
    private Expression right;
    private SimpleType type;
    private char operator;
    
    public BinaryExpression(SimpleType type, Expression left, char op, Expression right)
    {
        this.type = type;
        this.left = left;
        this.operator = op;
        this.right = right;
    }

    @Override
    public Object evalToValue(StructuredContent source, MappingContext cleanup) throws Exception
    {
        Object leftVal = left.evalToValue(source, cleanup);
        Object rightVal = right.evalToValue(source, cleanup);
        
        // Both operands must evaluate to Number instances; anything else fails the cast.
        Number leftValue = (Number)leftVal;
        Number rightValue = (Number)rightVal;
        
        // Integer types truncate each operand with intValue, so 2.9 counts as 2, and +, - and *
        // wrap on int overflow.
        if (this.type.isSubtype(SimpleTypes.INTEGER))
        {
            switch (operator)
            {
                case '+' : return leftValue.intValue() + rightValue.intValue();
                case '-' : return leftValue.intValue() - rightValue.intValue();
                case '*' : return leftValue.intValue() * rightValue.intValue();
                // Converted to double before dividing: 7 / 2 gives 3.5, and a zero divisor gives
                // infinity instead of an exception.
                case '/' : double divResult = (double) leftValue.intValue() / rightValue.intValue(); return divResult;
                // Computed in int and then widened: 7 % 2 gives 1.0, and a zero divisor throws
                // ArithmeticException.
                case '%' : divResult = leftValue.intValue() % rightValue.intValue(); return divResult;
            }
        } else
        {
            switch (operator)
            {
                case '+' : return leftValue.doubleValue() + rightValue.doubleValue();
                case '-' : return leftValue.doubleValue() - rightValue.doubleValue();
                case '*' : return leftValue.doubleValue() * rightValue.doubleValue();
                case '/' : return leftValue.doubleValue() / rightValue.doubleValue();
                case '%' : return leftValue.doubleValue() % rightValue.doubleValue();
            }
        }
        // Any other operator character yields null.
        return null;
    }

    @Override
    public SimpleType getType()
    {
        if ((this.operator == '/') || (this.operator == '%'))
            return SimpleTypes.DOUBLE;
        return this.type;
    }

    @Override
    public void serialize(MappingEncoder encoder) throws XMLStreamException
    {
        
    }

    public static ArgumentType getCommonBaseType(Expression left, Expression right)
    {
        // Returns the wider type when one is a subtype of the other, and null otherwise.
        ArgumentType leftType = left.getType();
        ArgumentType rightType = right.getType();
        if (leftType.isSubtype(rightType))
            return rightType;
        if (rightType.isSubtype(leftType))
            return leftType;
        return null;
    }

    @Override
    public void getSourceAttributes(Set<AttributeDef> result)
    {
        left.getSourceAttributes(result);
        right.getSourceAttributes(result);
    }
    
    @Override
    public String getHumanReadableInfo()
    {
        // Operands are joined without spaces, for example a+b.
        return left.getHumanReadableInfo() + operator + right.getHumanReadableInfo();
    }
}
